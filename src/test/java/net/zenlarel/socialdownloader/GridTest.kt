/*
 * Robolectric tests of the media grid's controls: type filters, the sort menu and sorting rules,
 * square and staggered layouts, drag selection in the opened panel, and the panel's summary of a
 * selection. Pages are fetched through the test server, and gestures are fed as MotionEvents to
 * the window's decor view, with the main looper advanced between moves. Some checks run the
 * AdaptersManager serial executor to its end. They then see that list changes reach the adapter
 * only after the main looper runs.
 */
package net.zenlarel.socialdownloader

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.*
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.*
import net.zenlarel.socialdownloader.ToolKt.SortingCriteria
import net.zenlarel.socialdownloader.data.OptionData
import net.zenlarel.socialdownloader.ui.main.ClearSelectionUpdater
import net.zenlarel.socialdownloader.ui.main.adapter.AdaptersManager
import net.zenlarel.socialdownloader.ui.main.adapter.GenericGridAdapter
import net.zenlarel.socialdownloader.views.FilterImageView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class GridTest : AppTest() {
    private val grid get() = activity.findViewById<RecyclerView>(R.id.media_rv)
    /**
     * File names of the grid's current adapter, in display order.
     */
    private fun names() = (grid.adapter as GenericGridAdapter).itemsList().map { it.fileName }
    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)
    /**
     * The download button's text and the size line joined by a bar, e.g. Download 3 items | 3.71
     * kB.
     */
    private fun panel() = "${view<TextView>(R.id.download_all_button).text} | ${view<TextView>(R.id.size_digit).text}"

    /** Images of 300, 500, 3000 bytes and a video; no audio. */
    private fun fetchPage() {
        served["/a.png"] = Served("image/png", ByteArray(500))
        served["/b.png"] = Served("image/png", ByteArray(3000))
        serveMediaPage()
        // Replaces the page from serveMediaPage with four tags: pic.png from that helper, the two
        // images served above and clip.mp4.
        served["/page.html"] = Served("text/html",
            "<img src=\"pic.png\"><img src=\"a.png\"><img src=\"b.png\"><video src=\"clip.mp4\"></video>".toByteArray())
        typeAndGo(url("/page.html"))
        // Four items are fetched, but the grid has three children because the video is not in the
        // adapter shown.
        assertTrue(idle(60) { fragment.adaptersManager.backgroundItemList.size == 4 && grid.childCount == 3 })
    }

    /** Presses v at (x0, y0), holds if asked, moves to (x1, y1), lifts (or the system cancels the touch). */
    private fun gesture(v: View, x0: Float, y0: Float, x1: Float, y1: Float, hold: Boolean, end: Int = ACTION_UP) {
        // Coordinates are relative to v, so they are shifted by its position in the window, e.g. x
        // 10 on a view at 100 is sent at 110.
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        // Every event shares this down time, which makes them one gesture.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, y: Float) = activity.window.decorView.dispatchTouchEvent(
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0))
        send(ACTION_DOWN, x0, y0)
        // Idling between the press and the first move makes the press a long press.
        if (hold) idle(1)
        // Ten moves, each after 16 ms of looper time, step evenly from start to end: from y 20 to
        // -280 each move goes 30 px up.
        for (i in 1..10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            send(ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10)
        }
        // The gesture finishes at the end point with ACTION_UP, or with the given action such as
        // ACTION_CANCEL.
        send(end, x1, y1)
    }

    @Test
    fun filterShowsOneTypeAndRefusesAnEmptyOne() {
        fetchPage()
        val (picture, video, music) = listOf(R.id.filter_picture, R.id.filter_video, R.id.filter_music).map { view<FilterImageView>(it) }
        // Checked marks a type that has items; no audio was fetched, so music is unchecked.
        assertEquals(listOf(true, true, false), listOf(picture, video, music).map { it.isChecked })
        video.performClick()
        assertTrue(idle(3) { names() == listOf("clip.mp4") })
        // Selected marks the type being shown; the picture button keeps its checked drawable state
        // though it is not shown.
        assertTrue(video.isSelected && !picture.isSelected && android.R.attr.state_checked in picture.drawableState)
        music.performClick()
        // Tapping the empty type moves the button out of place instead of switching to it.
        assertTrue(idle(1) { music.translationX != 0f })
        assertEquals("No files found", ShadowToast.getTextOfLatestToast())
        // The video type stays shown and the grid is unchanged.
        assertTrue(video.isSelected && !music.isSelected && names() == listOf("clip.mp4"))
    }

    @Test
    fun sortMenuReordersAndFlipsItsLastRow() {
        fetchPage()
        val sort = view<View>(R.id.filter_sort)
        sort.performClick()
        val popup = shadowOf(activity.application).latestPopupWindow
        val row = popup.contentView.findViewById<TextView>(R.id.sort_ascending_descending)
        // Before any choice the last row offers ascending.
        assertTrue(popup.isShowing && row.text == "Change to ascending")
        popup.contentView.findViewById<View>(R.id.sort_size).performClick()
        // Size ascending: pic.png (300 bytes), a.png (500), b.png (3000).
        assertTrue(idle(3) { names() == listOf("pic.png", "a.png", "b.png") })
        assertEquals("Change to descending", row.text)
        val held = CountDownLatch(1)
        // A task blocked on the latch holds the serial executor, so the flip queued next cannot
        // run until countDown.
        AdaptersManager.serialExecutor.execute { held.await() }
        sort.performClick()
        row.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // the sort is handed on
        held.countDown()
        serialExecutorDrained()
        assertEquals(listOf("pic.png", "a.png", "b.png"), names()) // not re-sorted off the main thread
        // Once the main looper runs, the flipped order appears and the row offers ascending again.
        assertTrue(idle(3) { names() == listOf("b.png", "a.png", "pic.png") })
        assertEquals("Change to ascending", row.text)
    }

    @Test
    fun sortOrderBySizeAndByTimeBothWays() {
        fun item(name: String, size: Long, time: Long) = OptionData(null, url("/$name"), "png", size, null).also { it.time = time }
        // c and d share size 500, which shows how ties are ordered.
        val items = listOf(item("c", 500, 2), item("a", 100, 3), item("d", 500, 4), item("b", 900, 1))
        fun order(criteria: SortingCriteria, descending: Boolean): String {
            // sortList reads the criteria and direction from the fragment, so they are set there
            // first.
            fragment.sortingCriteria = criteria
            fragment.sortingDescending = descending
            return ArrayList(items).also { GenericGridAdapter.sortList(it) }.joinToString("") { it.fileName.take(1) }
        }
        // BySize keeps c before d both ways (bcda, acdb); ByTime follows times 4,3,2,1 and 1,2,3,4
        // (dacb, bcad); Default gives acdb ascending and its exact reverse, bdca, descending.
        assertEquals(listOf("bcda", "acdb", "dacb", "bcad", "bdca", "acdb"), listOf(SortingCriteria.BySize,
            SortingCriteria.ByTime, SortingCriteria.Default).flatMap { listOf(order(it, true), order(it, false)) })
    }

    @Test
    fun changeGridSwitchesSquareAndStaggeredSpaced() {
        fetchPage()
        // Both layouts must leave exactly grid_spacing pixels between neighbours in a row.
        val gap = activity.resources.getDimensionPixelSize(R.dimen.grid_spacing)
        val button = view<View>(R.id.change_grid)
        button.performClick()
        assertTrue(idle(3) { grid.layoutManager is StaggeredGridLayoutManager && grid.childCount > 1 })
        assertTrue(fragment.isStaggeredGridLayoutManager)
        assertEquals(gap, grid.getChildAt(1).left - grid.getChildAt(0).right)
        button.performClick()
        // Back in the square grid, all three pictures are laid out again.
        assertTrue(idle(3) { grid.layoutManager is GridLayoutManager && grid.childCount == 3 })
        assertFalse(fragment.isStaggeredGridLayoutManager)
        assertEquals(gap, grid.getChildAt(2).left - grid.getChildAt(1).right)
    }

    @Test
    fun dragInOpenPanelSelectsAndClearEmpties() {
        fetchPage()
        // swipe the panel up
        gesture(view(R.id.media_panel), 60f, 20f, 60f, -280f, false)
        assertTrue(drawn(5) { view<MotionLayout>(R.id.motionLayout).currentState == R.id.media_panel_fully_shown })
        // The x of a point 10 px inside the left edge of each of the first three cells.
        val (first, middle, last) = (0..2).map { grid.getChildAt(it).left + 10f }
        // A long press on the first cell, then a drag across to the last.
        gesture(grid, first, 10f, last, 10f, true)
        assertTrue(idle(2) { fragment.selections.size == 3 })
        // 3.71 kB is 300 + 500 + 3000 = 3800 bytes divided by 1024.
        assertEquals("Download 3 items | 3.71 kB", panel())
        // A plain tap with no movement on a selected item removes it from the selection.
        gesture(grid, middle, 10f, middle, 10f, false)
        assertTrue(idle(2) { fragment.selections.size == 2 && panel().startsWith("Download 2 items") })
        val clear = view<View>(R.id.clear_selection)
        clear.performClick()
        // Clearing hides the clear button, and the text no longer offers a download.
        assertTrue(idle(2) { fragment.selections.isEmpty() && clear.visibility == View.GONE && !panel().startsWith("Download") })
        // A long press that the system cancels ends its drag: a later swipe selects nothing.
        gesture(grid, first, 10f, first, 10f, true, ACTION_CANCEL)
        gesture(grid, first, 10f, last, 10f, false)
        idle(2)
        // Only the long-pressed item is selected; the cancelled drag does not carry into the next
        // swipe.
        assertEquals(1, fragment.selections.size)
    }

    @Test
    fun selectionSummaryNamesCountSizeAndType() {
        // 2048 bytes shows as 2.00 kB, at 1024 bytes to a kB.
        val video = OptionData(null, url("/v.mp4"), "mp4", 2048, null)
        // The size is set to null after construction, leaving the item with no known length.
        val unknown = OptionData(null, url("/p.png"), "png", 0, null).also { it.size = null }
        fun summary(vararg chosen: OptionData): String {
            fragment.selections.run { clear(); addAll(chosen) }
            // The updater is run directly on the test thread to refresh the panel from the
            // selections.
            ClearSelectionUpdater(fragment).run()
            return panel()
        }
        // A single item names its type from its extension, in capitals.
        assertEquals("Download as MP4 | 2.00 kB", summary(video))
        // The item with no size adds nothing to the total.
        assertEquals("Download 2 items | 2.00 kB", summary(video, unknown))
        // With nothing selected, the size line shows the download folder instead.
        assertEquals("Select items to download | /sdcard/Download/ImageDownloader", summary())
    }
}
