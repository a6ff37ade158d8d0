/*
 * Robolectric tests of the preview opened by tapping a grid item. The preview shows the item's
 * media URL in its panel, steps through items with the arrow buttons, and closes on back or on a
 * tap. It also hands a download to the system DownloadManager. Each test starts from tapItem, and
 * the panel's loaded URL is read through its Robolectric shadow.
 */
package net.zenlarel.socialdownloader

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.DownloadManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import net.zenlarel.socialdownloader.views.InteractivePreviewPanel
import net.zenlarel.socialdownloader.views.PreviewLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PreviewTest : AppTest() {
    private val preview get() = activity.findViewById<PreviewLayout>(R.id.preview)
    /**
     * The last URL loaded into the panel, as its shadow records it.
     */
    private val panelUrl get() = shadowOf(activity.findViewById<InteractivePreviewPanel>(R.id.previewPanel)).lastLoadedUrl
    private val grid get() = activity.findViewById<RecyclerView>(R.id.media_rv)
    private val items get() = fragment.adaptersManager.currentAdapter.itemsList()

    /** Fetches a page with two pictures and taps the grid's item at [position]. */
    private fun tapItem(position: Int) {
        served["/a.png"] = Served("image/png", ByteArray(300) { 1 })
        served["/b.png"] = Served("image/png", ByteArray(400) { 2 })
        served["/two.html"] = Served("text/html", "<img src=\"a.png\"><img src=\"b.png\">".toByteArray())
        typeAndGo(url("/two.html"))
        // Waits for the second holder so that either position can be tapped.
        assertTrue(idle(60) { grid.findViewHolderForAdapterPosition(1) != null })
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // The preview counts as open once it is fully opaque and shows the tapped item's URL.
        assertTrue(idle(5) { preview.alpha == 1f && panelUrl == items[position].mediaUrl })
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun tappedItemShowsInThePreviewNextMovesOnBackCloses() {
        tapItem(0)
        assertEquals(View.VISIBLE, preview.visibility)
        // While the preview is open the grid's layout is suppressed; back releases it.
        assertTrue(grid.isLayoutSuppressed)
        click(R.id.next_image)
        assertTrue(idle(5) { panelUrl == items[1].mediaUrl })
        activity.onBackPressed()
        assertTrue(idle(5) { preview.visibility == View.GONE && !grid.isLayoutSuppressed })
    }

    @Test
    fun downloadGoesToTheDownloadServiceAndArrowsStopAtEitherEnd() {
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        ShadowStatFs.registerStats(Tools.getDownloadFolder(), 1000, 1000, 1000)
        tapItem(1)
        click(R.id.next_image)
        assertTrue(idle(5) { ShadowToast.getTextOfLatestToast() == "Reached the end" })
        // Resets toasts so the later check needs a new one, not this first one.
        ShadowToast.reset()
        click(R.id.previous_image)
        assertTrue(idle(5) { panelUrl == items[0].mediaUrl })
        click(R.id.previous_image)
        assertTrue(idle(5) { ShadowToast.getTextOfLatestToast() == "Reached the end" })

        click(R.id.preview_download)
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // With the permission and space in place, the preview passes exactly one request to the
        // DownloadManager.
        assertEquals(1, dm.requestCount)
        val request = shadowOf(dm.getRequest(0))
        assertEquals(items[0].mediaUrl, request.uri.toString())
        // The destination is the item's file name under Download/ImageDownloader.
        assertTrue(request.destination.path!!.endsWith("Download/ImageDownloader/" + items[0].fileName))
        // A tap on the preview itself closes it.
        preview.performClick()
        assertTrue(idle(5) { preview.visibility == View.GONE })
    }
}
