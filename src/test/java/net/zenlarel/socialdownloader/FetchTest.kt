/*
 * Robolectric tests of turning a typed or passed link into grid items. The page is fetched from
 * the test server, each media link becomes an OptionData, and the filter buttons count items per
 * type. The tests also cover how bad input is refused and how items found on worker threads reach
 * the adapters on the main thread. They check how thumbnail links are rewritten to full-size ones,
 * and which video URLs the page processors request, seen through a recording ProxySelector.
 */
package net.zenlarel.socialdownloader

import android.content.Context
import android.net.ConnectivityManager
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import net.zenlarel.StaticFields
import net.zenlarel.socialdownloader.data.OptionData
import net.zenlarel.socialdownloader.events.MediaFetchedEvent
import net.zenlarel.socialdownloader.views.FilterImageView
import net.zenlarel.socialdownloader.views.URLText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class FetchTest : AppTest() {
    /**
     * Reads the field named count from the filter view by reflection, with access checks turned
     * off.
     */
    private fun count(id: Int): Int = FilterImageView::class.java.getDeclaredField("count")
        .apply { isAccessible = true }.getInt(activity.findViewById(id))

    @Test
    fun typedLinkFillsTheGridWithEachTypeCounted() {
        val page = serveMediaPage()
        // Serves the same page with 2000 as the third argument, so the load is still running when
        // the field is checked a moment later.
        served["/page.html"] = served["/page.html"]!!.run { Served(type, body, 2000) }
        typeAndGo(page)
        idle(1)
        // While the page is still loading (progress below 100), the field stays disabled.
        assertEquals(false, activity.findViewById<URLText>(R.id.text_url).isEnabled)
        assertTrue(idle(60) { fragment.adaptersManager.backgroundItemList.size == 3 })
        idle(1)
        assertEquals(listOf(1, 1, 1), listOf(count(R.id.filter_picture), count(R.id.filter_video), count(R.id.filter_music)))
        // The grid shows only one of the three fetched items, the picture.
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.media_rv).adapter!!.itemCount)
        // An item found on another thread reaches the lists and the adapters on the main thread only.
        val pictures = fragment.adaptersManager.picturesAdapter
        served["/more.png"] = Served("image/png", ByteArray(10))
        // The event is raised on a new thread that is joined, so the call has returned before the
        // checks.
        Thread { fragment.onMediaReadyEvent(OptionData(url("/page.html"), url("/more.png"))) }.apply { start(); join() }
        serialExecutorDrained()
        // Right after the serial executor drains, the adapter still holds one item: the addition
        // waits for the main looper.
        assertEquals(1, pictures.itemCount)
        // Once the main looper runs, both the adapter and the picture count reach 2.
        assertTrue(idle(5) { pictures.itemCount == 2 && count(R.id.filter_picture) == 2 })
        // Items found at once on several threads each travel in their own event.
        val (first, second) = fragment.adaptersManager.backgroundItemList.take(2)
        val event = MediaFetchedEvent.getInstance(first)
        // Getting a second event leaves the first one's payload alone, so the two calls give
        // separate carriers.
        MediaFetchedEvent.getInstance(second)
        assertEquals(first, event.transportedOptionData)
    }

    @Test
    fun emptyFieldInvalidLinkAndNoConnectionAreRefused() {
        val field = activity.findViewById<URLText>(R.id.text_url)
        typeAndGo("")
        idle(1)
        // An empty field puts the error on the field itself rather than in a toast.
        assertEquals(activity.getString(R.string.enter_a_link), field.error)

        // Text that is not a link becomes an image search that keeps its words.
        typeAndGo("cat pictures")
        // The words are joined by + in the query, and both the WebView and the field must end on
        // this URL.
        val search = "https://www.google.com/search?q=cat+pictures&tbm=isch"
        assertTrue(idle(5) { activity.findViewById<WebView>(R.id.webView).url == search && field.text.toString() == search })

        // proceedWithDownload is called directly, bypassing the field, to reach its own check on
        // text that is not a link.
        ToolKt.FetchingHelper.proceedWithDownload(activity, "not a link")
        idle(1)
        assertEquals("Error " + activity.getString(R.string.invalid_link), ShadowToast.getTextOfLatestToast())

        // With no active network the call is refused; the toast is checked without idling, so it
        // is shown during the call.
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        ToolKt.FetchingHelper.proceedWithDownload(activity, url("/page.html"))
        assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun thumbnailsAreUpgradedToTheirFullSizeLinkAndUnknownTypesDestroyed() {
        val wiki = "/" + StaticFields.Hosts.wikiCommons + "thumb/a/ab/F.jpg/320px-F.jpg"
        val pin = "/" + StaticFields.Hosts.pin1 + StaticFields.Hosts.pin2 + "/i." + StaticFields.Literals.pinimg + ".com/236x/ab/x.jpg"
        served[wiki] = Served("image/jpeg", ByteArray(10))
        // Dropping thumb/ and the rendition suffix gives the full-size path, e.g.
        // /<host>thumb/a/ab/F.jpg/320px-F.jpg becomes /<host>a/ab/F.jpg.
        val full = wiki.replace("thumb/", "").replace("/320px-F.jpg", "")
        served[full] = Served("image/jpeg", ByteArray(99))
        served[full.removeSuffix("/F.jpg")] = Served("text/html", ByteArray(5)) // its folder's page
        served[pin] = Served("image/jpeg", ByteArray(10))
        // The pin thumbnail's size folder 236x is swapped for originals.
        served[pin.replace("236x", "originals")] = Served("image/jpeg", ByteArray(77))
        served["/small/thumb/F.jpg/1px-F.jpg"] = Served("image/jpeg", ByteArray(5))
        served["/page.txt"] = Served("text/plain", ByteArray(5))

        val upgraded = OptionData(url("/"), url(wiki))
        assertEquals(url(full), upgraded.mediaUrl)
        // The size comes from the full-size file, 99 bytes, not from the 10-byte thumbnail.
        assertEquals(99L, upgraded.size)
        assertEquals(url(full), OptionData(url("/"), url(full)).mediaUrl) // already full size: kept
        assertEquals(url(pin.replace("236x", "originals")), OptionData(url("/"), url(pin)).mediaUrl)
        // This path has thumb/ and a 1px- name but sits under neither host segment, so no
        // high-resolution URL is set, while the extension is still read from the name.
        val unknownHost = OptionData(url("/"), url("/small/thumb/F.jpg/1px-F.jpg"))
        assertNull(unknownHost.highResURL)
        assertEquals("jpg", unknownHost.extension)
        // A text/plain answer marks the item destroyed.
        assertTrue(OptionData(url("/"), url("/page.txt")).isDestroyed)
    }

    @Test
    fun instagramAndFacebookPagesHandTheirVideoIdsToTheProcessors() {
        // Synchronized because connections opened on worker threads call select.
        val requested = Collections.synchronizedList(arrayListOf<String>())
        val previous = ProxySelector.getDefault()
        // Each URI a connection asks a proxy for is recorded and then served directly, so the test
        // sees every URL the processors open.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> = listOf(Proxy.NO_PROXY).also { requested.add(uri.toString()) }
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
        try {
            val insta = "/" + StaticFields.Literals.instaHost + "/p.html"
            // The page holds only a shortcode inside script JSON; the processor must request the
            // video host constant followed by that code.
            served[insta] = Served("text/html", "<script>{\"shortcode\":\"Bx12abc\"}</script>".toByteArray())
            typeAndGo(url(insta))
            assertTrue(idle(60) { requested.contains(StaticFields.Hosts.insta_video + "Bx12abc") })

            val fb = "/" + StaticFields.Literals.fbHost + "/p.html"
            // The video id is taken from a /videos/123456/ link on the page.
            served[fb] = Served("text/html", "<a href=\"https://x.com/some_page/videos/123456/\">v</a>".toByteArray())
            typeAndGo(url(fb))
            assertTrue(requested.toString(), idle(60) { requested.contains(StaticFields.Hosts.fb_video + "123456") })
        } finally {
            // The previous selector is put back even when an assertion fails, so later tests get
            // normal proxy selection.
            ProxySelector.setDefault(previous)
        }
    }
}
