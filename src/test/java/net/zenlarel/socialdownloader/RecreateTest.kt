/*
 * Fetches the media page, selects its first item, recreates the activity and checks that the three
 * found items, the page URL in the address field and that single selection come back. It then
 * writes the items to a Parcel and reads them back through OptionData.CREATOR, checking that the
 * lists are equal and that each file name and size matches.
 */
package net.zenlarel.socialdownloader

import android.os.Parcel
import net.zenlarel.socialdownloader.data.OptionData
import net.zenlarel.socialdownloader.views.URLText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecreateTest : AppTest() {
    @Test
    fun itemsSelectionAndLinkComeBackAfterRecreation() {
        fetchMediaPage()
        val items = fragment.adaptersManager.getMutableListOfAllItems()
        fragment.setSelection(items[0], false)

        controller.recreate()
        // recreate() puts a new activity into the controller, so the field must be read again
        // before any view lookup.
        activity = controller.get()
        assertTrue(idle(60) { fragment.adaptersManager.backgroundItemList.size == 3 })
        assertEquals(url("/page.html"), activity.findViewById<URLText>(R.id.text_url).text.toString())
        assertEquals(listOf(items[0]), fragment.selections)

        // What the saved state holds: each item comes back from a Parcel equal to what was saved.
        val parcel = Parcel.obtain()
        parcel.writeTypedList(items)
        // Rewinds to the start, so the read begins at the first byte the list wrote.
        parcel.setDataPosition(0)
        val read = parcel.createTypedArrayList(OptionData.CREATOR)!!
        assertEquals(items, read)
        assertEquals(items.map { it.fileName to it.size }, read.map { it.fileName to it.size })
    }
}
