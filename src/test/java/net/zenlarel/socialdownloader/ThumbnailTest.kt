/*
 * Checks the icons that media rows show: a frame cut from a video into a cached PNG, an icon for a
 * plain audio file, and the cover embedded in a downloaded MP3. Media files are made when each
 * test runs by the machine's ffmpeg from lavfi colour and sine sources, so a shown icon can be
 * checked against the colour it was made from. Each test puts files in the served map, loads the
 * page, waits until the expected number of items is found and picks a filter. It then waits for
 * files in the cache directory and for the row's icon drawable.
 */
package net.zenlarel.socialdownloader

import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.RecyclerView
import net.zenlarel.socialdownloader.ui.main.adapter.GenericGridAdapter
import net.zenlarel.socialdownloader.ui.main.adapter.GridViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ThumbnailTest : AppTest() {
    /**
     * Runs ffmpeg with the given input options into a fresh temp directory, fails the test unless
     * ffmpeg exits with 0, and returns the file's bytes. The name's extension picks the container:
     * for example, clip.mp4 gives MP4.
     */
    private fun made(name: String, vararg input: String): ByteArray {
        val file = File(Files.createTempDirectory("media").toFile(), name)
        assertEquals(0, ProcessBuilder("ffmpeg", "-loglevel", "error", *input, file.path).start().waitFor())
        return file.readBytes()
    }

    /**
     * The grid's first child view, or null while no rows are laid out. This is the first row on
     * screen, not necessarily adapter position 0.
     */
    private fun firstItem(): View? = activity.findViewById<RecyclerView>(R.id.media_rv).getChildAt(0)

    @Test
    fun videoShowsAFrameMadeByFfmpegAndAudioTheDefaultCover() {
        val page = serveMediaPage()
        // A blue 64x64 two-second video and a two-second 440 Hz tone.
        served["/clip.mp4"] = Served("video/mp4", made("clip.mp4", "-f", "lavfi", "-i", "color=c=blue:s=64x64:d=2", "-pix_fmt", "yuv420p"))
        served["/tone.mp3"] = Served("audio/mpeg", made("tone.mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=2"))
        typeAndGo(page)
        assertTrue(idle(60) { fragment.adaptersManager.backgroundItemList.size == 3 })

        activity.findViewById<View>(R.id.filter_video).performClick()
        // The frame is expected at the cache path <name>_thumb.png. Waiting for both the file and
        // the drawable covers the frame being made and then bound.
        val thumb = File(activity.cacheDir, "clip.mp4_thumb.png")
        assertTrue(idle(30) { thumb.isFile && firstItem()?.findViewById<ImageView>(R.id.icon)?.drawable != null })

        activity.findViewById<View>(R.id.filter_music).performClick()
        // The first row must show tone.mp3 before its icon is checked, so that a row left over
        // from the video filter can't pass.
        assertTrue(idle(10) { firstItem()?.findViewById<TextView>(R.id.info)?.text.toString() == "tone.mp3" })
        assertTrue(idle(10) { firstItem()?.findViewById<ImageView>(R.id.icon)?.drawable != null })
        // Each thumbnail load, once run, is dropped from GlideUtils' map, which would keep its view.
        val pending = ToolKt.GlideUtils::class.java.getDeclaredField("runnableHashMap").apply { isAccessible = true }.get(null) as Map<*, *>
        assertTrue(idle(5) { pending.isEmpty() })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aRowReboundBeforeItsVideoFrameIsMadeShowsTheNewItemsFrame() {
        // Red here against blue below, so that a wrong frame in the rebound row shows up by
        // colour.
        served["/late.mp4"] = Served("video/mp4", made("late.mp4", "-f", "lavfi", "-i", "color=c=red:s=64x64:d=2", "-pix_fmt", "yuv420p"), 2000)
        served["/blue.mp4"] = Served("video/mp4", made("blue.mp4", "-f", "lavfi", "-i", "color=c=blue:s=64x64:d=2", "-pix_fmt", "yuv420p"))
        served["/page.html"] = Served("text/html", "<video src=\"late.mp4\"></video><video src=\"blue.mp4\"></video>".toByteArray())
        typeAndGo(url("/page.html"))
        assertTrue(idle(60) { fragment.adaptersManager.backgroundItemList.size == 2 })
        activity.findViewById<View>(R.id.filter_video).performClick()
        val grid = activity.findViewById<RecyclerView>(R.id.media_rv)
        // The wait holds until both video rows are laid out, so each has a view holder to look up.
        assertTrue(idle(10) { grid.childCount == 2 }.also { idle(1) })
        // The row of the late video is reused for the other one, as scrolling does.
        val adapter = grid.adapter as GenericGridAdapter
        val names = adapter.itemsList().map { it.fileName }
        val row = grid.findViewHolderForAdapterPosition(names.indexOf("late.mp4"))!!
        adapter.bindViewHolder(row as GridViewHolder, names.indexOf("blue.mp4"))
        // Waiting for late.mp4's thumbnail file lets its pending load finish. The rebound row must
        // still end up showing blue.mp4's frame.
        assertTrue(idle(30) { File(activity.cacheDir, "late.mp4_thumb.png").isFile })
        idle(2)
        val icon = row.itemView.findViewById<ImageView>(R.id.icon)
        // Native graphics mode makes the bitmap hold real pixels, so the centre colour can be
        // read.
        assertTrue(idle(5) { icon.drawable is BitmapDrawable })
        val shown = (icon.drawable as BitmapDrawable).bitmap
        val colour = shown.getPixel(shown.width / 2, shown.height / 2)
        // The centre pixel must be blue above 100 and red below 60, so a red frame from late.mp4
        // fails.
        assertTrue(Color.blue(colour) > 100 && Color.red(colour) < 60)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun downloadedAudioShowsItsEmbeddedCover() {
        // An MP3 with the tone as audio and one green 64x64 PNG frame attached as ID3v2.3 cover
        // art, so the extracted cover can be told by its colour.
        served["/cover.mp3"] = Served("audio/mpeg", made("cover.mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
            "-f", "lavfi", "-i", "color=c=green:s=64x64:d=1", "-map", "0", "-map", "1", "-frames:v", "1", "-c:v", "png",
            "-disposition:v", "attached_pic", "-id3v2_version", "3"))
        served["/page.html"] = Served("text/html", "<audio src=\"cover.mp3\"></audio>".toByteArray())
        typeAndGo(url("/page.html"))
        assertTrue(idle(60) { fragment.adaptersManager.backgroundItemList.size == 1 })
        activity.findViewById<View>(R.id.filter_music).performClick()
        activity.findViewById<MotionLayout>(R.id.motionLayout).transitionToState(R.id.media_panel_fully_shown)
        assertTrue(idle(10) { firstItem() != null })
        touch(0, long = true)
        // Gives the download folder 1000 total, free and available blocks, so StatFs reads there
        // report room.
        ShadowStatFs.registerStats(Tools.getDownloadFolder(), 1000, 1000, 1000)
        downloadAnswering(PERMISSION_GRANTED)

        // The wait passes only once the cover file exists and the row's centre pixel has green
        // above 100 with red plus blue below 40.
        val cover = File(activity.cacheDir, "cover.mp3_albumcover.png")
        assertTrue(idle(30) {
            val shown = (firstItem()?.findViewById<ImageView>(R.id.icon)?.drawable as? BitmapDrawable)?.bitmap
            // A missing bitmap counts as colour 0, which fails the green check, so the wait goes
            // on.
            val colour = shown?.getPixel(shown.width / 2, shown.height / 2) ?: 0
            cover.isFile && Color.green(colour) > 100 && Color.red(colour) + Color.blue(colour) < 40
        })
    }
}
