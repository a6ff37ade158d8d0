package net.zenlarel.socialdownloader

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ThumbnailTest : AppTest() {
    private fun made(name: String, vararg input: String): ByteArray {
        val file = File(Files.createTempDirectory("media").toFile(), name)
        assertEquals(0, ProcessBuilder("ffmpeg", "-loglevel", "error", *input, file.path).start().waitFor())
        return file.readBytes()
    }

    private fun firstItem(): View? = activity.findViewById<RecyclerView>(R.id.media_rv).getChildAt(0)

    @Test
    fun videoShowsAFrameMadeByFfmpegAndAudioTheDefaultCover() {
        val page = serveMediaPage()
        served["/clip.mp4"] = Served("video/mp4", made("clip.mp4", "-f", "lavfi", "-i", "color=c=blue:s=64x64:d=2", "-pix_fmt", "yuv420p"))
        served["/tone.mp3"] = Served("audio/mpeg", made("tone.mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=2"))
        typeAndGo(page)
        assertTrue(idle(60) { fragment.adaptersManager.backgroundItemList.size == 3 })

        activity.findViewById<View>(R.id.filter_video).performClick()
        val thumb = File(activity.cacheDir, "clip.mp4_thumb.png")
        assertTrue(idle(30) { thumb.isFile && firstItem()?.findViewById<ImageView>(R.id.icon)?.drawable != null })

        activity.findViewById<View>(R.id.filter_music).performClick()
        assertTrue(idle(10) { firstItem()?.findViewById<TextView>(R.id.info)?.text.toString() == "tone.mp3" })
        assertTrue(idle(10) { firstItem()?.findViewById<ImageView>(R.id.icon)?.drawable != null })
    }
}
