package net.zenlarel.socialdownloader

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import net.zenlarel.socialdownloader.views.FilterImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FetchTest : AppTest() {
    private fun count(id: Int): Int = FilterImageView::class.java.getDeclaredField("count")
        .apply { isAccessible = true }.getInt(activity.findViewById(id))

    @Test
    fun typedLinkFillsTheGridWithEachTypeCounted() {
        fetchMediaPage()
        val grid = activity.findViewById<RecyclerView>(R.id.media_rv)
        assertEquals(listOf(1, 1, 1), listOf(count(R.id.filter_picture), count(R.id.filter_video), count(R.id.filter_music)))
        assertEquals(View.VISIBLE, grid.visibility)
        assertEquals(1, grid.adapter!!.itemCount)
    }
}
