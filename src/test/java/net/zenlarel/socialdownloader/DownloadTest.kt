/*
 * Robolectric tests of the download flow, run against the test server whose `served` map is keyed
 * by URL path. Each test first fetches a three-image page and opens the media panel. It then
 * selects items by touch and starts a download, with the storage permission answered one way or
 * the other. Free space in the download folder is faked with ShadowStatFs. Results are checked
 * through files on disk, toasts, the permission dialog, the tick drawables and the intent that a
 * tap on a downloaded item starts.
 */
package net.zenlarel.socialdownloader

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import net.zenlarel.socialdownloader.data.OptionData
import net.zenlarel.socialdownloader.ui.main.PieProgressDrawable
import net.zenlarel.socialdownloader.views.GalleryItem
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DownloadTest : AppTest() {
    private val grid get() = activity.findViewById<RecyclerView>(R.id.media_rv)
    /**
     * Returns the item view at an adapter position; the !! fails the test when that position has
     * no laid-out holder.
     */
    private fun item(pos: Int) = grid.findViewHolderForAdapterPosition(pos)!!.itemView as GalleryItem
    /**
     * The exact bytes the server sends for an item, found by the path of its media URL; it throws
     * if that path is no longer in the map.
     */
    private fun body(data: OptionData) = served[URL(data.mediaUrl).path]!!.body

    /** Fetches a page of three images; the grid shows them, opened fully (as a swipe up does). */
    private fun fetchImages() {
        // Image n is 1000 × n bytes, each equal to n, so 1.png, 2.png and 3.png weigh 1000, 2000
        // and 3000 bytes and a mixed-up file fails the byte comparison.
        for (n in 1..3) served["/$n.png"] = Served("image/png", ByteArray(1000 * n) { n.toByte() })
        served["/page.html"] = Served("text/html", (1..3).joinToString("") { "<img src=\"$it.png\">" }.toByteArray())
        typeAndGo(url("/page.html"))
        assertTrue(idle(60) { grid.adapter?.itemCount == 3 })
        // Jumps the panel straight to its fully shown state, so grid items can be touched without
        // a swipe gesture.
        activity.findViewById<MotionLayout>(R.id.motionLayout).transitionToState(R.id.media_panel_fully_shown)
        idle(1)
    }

    @Test
    fun downloadButtonDownloadsTheSelectionOneAtATime() {
        fetchImages()
        touch(0, long = true); touch(1); touch(2)
        val chosen = fragment.selections.toList()
        assertEquals(3, chosen.size)
        served.remove(URL(chosen[0].mediaUrl).path) // the server answers the first with a 404
        // Registers 1000 total, free and available blocks for the download folder so the space
        // check passes; without stats the download is refused, as the third test shows.
        ShadowStatFs.registerStats(Tools.getDownloadFolder(), 1000, 1000, 1000)
        val seen = mutableListOf<String>() // the panel's text, and the pies' levels on the ticks at that moment
        // Each change of the button's text records that text with the levels of the pie drawables
        // on the visible ticks, so progress can be checked after the run.
        activity.findViewById<TextView>(R.id.download_all_button).doAfterTextChanged { text ->
            seen += "$text " + (0 until grid.childCount).mapNotNull { (grid.getChildAt(it).findViewById<ImageView>(R.id.tick).drawable as? PieProgressDrawable)?.level }
        }
        downloadAnswering(PERMISSION_GRANTED)
        assertTrue(idle(60) { activity.showPendingAd }) // the interstitial stand-in is asked afterwards
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error HTTP 404"))
        // containsAll ignores order and extra entries: at one moment the text reads 2 remaining
        // with no pie on any tick, at another 1 remaining with one pie at level 100.
        assertTrue(seen.toString(), seen.containsAll(listOf("2 remaining []", "1 remaining [100]")))
        assertFalse(Tools.getDownloadFile(chosen[0]).exists())
        // Each item that succeeded must be on disk byte for byte as the server sent it.
        for (data in chosen.drop(1)) assertArrayEquals(body(data), Tools.getDownloadFile(data).readBytes())
        val items = fragment.adaptersManager.currentAdapter.itemsList()
        // Selections are mapped back to grid positions through the adapter's list, since selection
        // order need not match grid order; only the failed item stays out of downloaded mode.
        assertEquals(listOf(false, true, true), chosen.map { item(items.indexOf(it)).downloadedMode })
        assertEquals("Select items to download", activity.findViewById<TextView>(R.id.download_all_button).text.toString())
    }

    @Test
    fun aDownloadThatBreaksOffUnchecksItsItemWhileTheNextRuns() {
        fetchImages()
        touch(0, long = true); touch(1)
        val (broken, next) = fragment.selections.toList()
        // A handler on this path's own context sends a 200 header and 50000 bytes, then throws, so
        // the client gets a cut-off body rather than an HTTP error status.
        server.createContext(URL(broken.mediaUrl).path) { exchange ->
            exchange.sendResponseHeaders(200, 0) // chunked: part of it is sent, then the connection drops
            exchange.responseBody.apply { write(ByteArray(50000)); flush() }
            throw IOException("dropped")
        }
        // The next item is served with 3000 as the third argument so that, as the test's name
        // says, it is still running when the first one breaks off.
        served[URL(next.mediaUrl).path] = Served("image/png", body(next), 3000)
        ShadowStatFs.registerStats(Tools.getDownloadFolder(), 1000, 1000, 1000)
        downloadAnswering(PERMISSION_GRANTED)
        assertTrue(idle(30) { ShadowToast.getTextOfLatestToast()?.startsWith("Error") == true })
        idle(1)
        // Item 0, touched first, must end unchecked while item 1 keeps its tick.
        assertEquals(listOf(false, true), listOf(item(0).isChecked, item(1).isChecked))
    }

    @Test
    fun refusedStorageOffersTryAgainAndTooLittleSpaceIsRefused() {
        fetchImages()
        touch(0, long = true)
        // A denied answer brings up a dialog rather than a toast.
        downloadAnswering(PERMISSION_DENIED)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val tryAgain = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Try again", tryAgain.text)
        tryAgain.performClick()
        idle(1)
        answerPermission(PERMISSION_GRANTED) // asked again; Robolectric's storage reports no free space
        assertEquals("Not enough storage on device", ShadowToast.getTextOfLatestToast())
        // The refusal comes before any file is written.
        assertFalse(Tools.downloadFileExists(fragment.selections[0]))
    }

    @Test
    fun tapOnADownloadedItemOpensItThroughTheFileProvider() {
        fetchImages()
        val data = fragment.adaptersManager.currentAdapter.itemsList()[0]
        Tools.getDownloadFile(data).writeBytes(body(data)) // downloaded before
        // Tools keeps the folder it found first; the provider's external-path is read from here.
        ShadowEnvironment.setExternalStorageDirectory(Tools.getDownloadFolder().parentFile!!.parentFile!!.toPath())
        // A plain touch on an item whose file already exists opens it instead of selecting it.
        touch(0)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://net.zenlarel.socialdownloader.provider/downloads/" + data.fileName, intent.data.toString())
        assertEquals("image/png", intent.type)
        // Without the read grant the viewing app could not open the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the ContentResolver shows that the URI maps back to the file written
        // above.
        assertArrayEquals(body(data), activity.contentResolver.openInputStream(intent.data!!)!!.readBytes())
    }
}
