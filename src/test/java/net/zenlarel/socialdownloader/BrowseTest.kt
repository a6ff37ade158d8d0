/*
 * Robolectric tests that drive the app's browser through its UI: the browser bar's menu and
 * buttons, the URL field's own menu, back presses, and the MotionLayout states these move through.
 * Each test starts from AppTest's local server and fresh activity. Most load the three-item media
 * page, then act and wait with drawn() for conditions on the web view, the URL field, the grid's
 * item list and the motion state. closed() describes the resting state several tests end in.
 */
package net.zenlarel.socialdownloader

import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import android.webkit.WebView
import androidx.constraintlayout.motion.widget.MotionLayout
import net.zenlarel.socialdownloader.ToolKt.UserAgents
import net.zenlarel.socialdownloader.views.BrowserBar
import net.zenlarel.socialdownloader.views.MenuShower
import net.zenlarel.socialdownloader.views.URLText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class BrowseTest : AppTest() {
    /**
     * These are getters rather than initialized values because activity is assigned only in the
     * setup method, after the test object is built; each access looks the view up again.
     */
    private val web get() = activity.findViewById<WebView>(R.id.webView)
    private val motion get() = activity.findViewById<MotionLayout>(R.id.motionLayout)
    private val field get() = activity.findViewById<URLText>(R.id.text_url)
    private val grid get() = fragment.adaptersManager.backgroundItemList
    private val clipboard get() = activity.getSystemService(ClipboardManager::class.java)

    /**
     * Frames come as the clock moves: the globe spins on while a page's HTML stays the same, and
     * with frames run at once it would hold idle() forever.
     */
    @Before
    fun paceFrames() = ShadowChoreographer.setPaused(true)

    /** Taps an item of the menu that [open] shows. */
    private fun menu(id: Int, open: () -> Unit) {
        // The idle lets the popup appear before the newest popup window is searched for the item
        // id.
        open()
        idle(1)
        shadowOf(activity.application).latestPopupWindow.contentView.findViewById<View>(id).performClick()
    }

    /**
     * The browser bar's second child opens its menu.
     */
    private fun browserMenu(id: Int) = menu(id) { activity.findViewById<BrowserBar>(R.id.browserBar).getChildAt(1).performClick() }

    /** The URL field's menu; below API 23 a long press shows it, on API 35 nothing does. */
    private fun fieldMenu(id: Int) = menu(id) {
        (URLText::class.java.getDeclaredField("menuShower").apply { isAccessible = true }.get(field) as MenuShower).show()
    }

    /**
     * Closed means the start motion state with an empty item list and an empty URL field.
     */
    private fun closed() = motion.currentState == R.id.start && grid.isEmpty() && field.text.isNullOrEmpty()

    @Test
    fun desktopSiteFromTheBrowserMenuThenBackClosesTheBrowser() {
        fetchMediaPage()
        // Clearing first means a count of 3 afterwards can only come from items found again after
        // the user agent switch.
        browserMenu(R.id.clear_list)
        assertTrue(drawn(5) { grid.isEmpty() })
        browserMenu(R.id.change_ua)
        assertTrue(drawn(20) { web.settings.userAgentString == UserAgents.desktop && grid.size == 3 })
        // Switching the user agent reloads the same page rather than navigating away.
        assertEquals(url("/page.html"), web.url)
        activity.onBackPressed()
        assertTrue(drawn(5) { closed() })
    }

    @Test
    fun backButtonAndBackGoBackInHistoryLeaveTheFullPanelThenClose() {
        fetchMediaPage()
        browserMenu(R.id.clear_list)
        served["/other.html"] = Served("text/html", "<p>no media</p>".toByteArray())
        typeAndGo(url("/other.html"))
        // canGoBack confirms that the media page is in history before going back.
        assertTrue(drawn(10) { web.url == url("/other.html") && web.canGoBack() })
        // The bar's third child goes back in history; afterwards there is no earlier entry left.
        activity.findViewById<BrowserBar>(R.id.browserBar).getChildAt(2).performClick() // BackView
        assertTrue(drawn(10) { field.text.toString() == url("/page.html") && !web.canGoBack() })
        typeAndGo(url("/other.html"))
        assertTrue(drawn(10) { web.url == url("/other.html") && web.canGoBack() })
        // From the fully shown panel, the first back press only shrinks the panel; the second one
        // goes back in history.
        motion.transitionToState(R.id.media_panel_fully_shown)
        assertTrue(drawn(5) { motion.currentState == R.id.media_panel_fully_shown })
        activity.onBackPressed()
        assertTrue(drawn(5) { motion.currentState == R.id.media_panel_shown })
        activity.onBackPressed()
        assertTrue(drawn(20) { field.text.toString() == url("/page.html") && grid.size == 3 })
        idle(1) // the grid already held these items: the revisit's own finds land before the press
        activity.onBackPressed()
        // Closing also resets the web view to a blank page.
        assertTrue(drawn(5) { closed() && web.url == "about:blank" })
    }

    @Test
    fun clearListReloadStopAndTrashReachTheWebView() {
        fetchMediaPage()
        browserMenu(R.id.clear_list)
        // Clearing the list empties the grid while the panel stays shown.
        assertTrue(drawn(5) { grid.isEmpty() && motion.currentState == R.id.media_panel_shown })
        browserMenu(R.id.refresh)
        // Exactly one reload reaches the web view, and it finds the three items again.
        assertTrue(drawn(20) { shadowOf(web).reloadInvocations == 1 && grid.size == 3 })
        browserMenu(R.id.stop)
        // The bar's first child closes the browser, as closed() then holds.
        activity.findViewById<BrowserBar>(R.id.browserBar).getChildAt(0).performClick()
        assertTrue(drawn(5) { closed() })
    }

    @Test
    fun pasteAndGoLoadsTheClipboardsLink() {
        // The served page's URL goes onto the clipboard, so paste-and-go should load it and find
        // its three items.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", serveMediaPage()))
        fieldMenu(R.id.edit_paste_n_go)
        assertTrue(drawn(20) { grid.size == 3 && web.url == url("/page.html") })
    }

    @Test
    fun fieldMenuClearButtonScrimLuckyAndLongPress() {
        // No server is needed here: copy, select all and paste act on the field's text alone.
        field.setText("http://127.0.0.1/a")
        fieldMenu(R.id.edit_copy)
        assertEquals("http://127.0.0.1/a", clipboard.primaryClip!!.getItemAt(0).text.toString())
        fieldMenu(R.id.edit_select_all)
        // Select all spans the whole text, so the selection length equals the field length.
        assertEquals(field.length(), field.selectionEnd - field.selectionStart)
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "http://127.0.0.1/b"))
        fieldMenu(R.id.edit_paste)
        assertEquals("http://127.0.0.1/b", field.text.toString())
        // The trailing icon empties the field.
        activity.findViewById<View>(R.id.trailingIcon).performClick()
        assertTrue(field.text.isNullOrEmpty())

        // Focusing the field moves to the focused bar; tapping the scrim drops focus and returns
        // to start.
        field.focus()
        assertTrue(drawn(5) { motion.currentState == R.id.focused_bar })
        activity.findViewById<View>(R.id.scrim).performClick()
        assertTrue(drawn(5) { !field.isFocused && motion.currentState == R.id.start })

        // A long press fills in a fixed example link and loads it; progress 100 means the page
        // finished loading.
        assertTrue(field.performLongClick())
        assertEquals("https://www.instagram.com/example_account/", field.text.toString())
        assertTrue(drawn(10) { web.url == field.text.toString() && web.progress == 100 })

        activity.onBackPressed()
        assertTrue(drawn(5) { closed() })
        // The lucky button loads one of several links, so the check accepts any of four markers
        // rather than a single URL.
        activity.findViewById<View>(R.id.lucky).performClick()
        assertTrue(drawn(5) { field.length() > 0 && web.url == field.text.toString() })
        val link = field.text.toString()
        assertTrue(link, listOf("amoled", "looping", "pinterest.com", "instagram.com").any { it in link })
    }
}
