/*
 * Gives each grid cell offsets so that columns share equal spacing. The span count is taken from
 * the attached grid or staggered layout manager when there is one, otherwise from the constructor.
 * The column comes from the cell's layout params when available.
 */
package net.zenlarel.socialdownloader.ui.main

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class GridSpacingDecoration(
    private val spanCount: Int,
    private val spacing: Int,
    private val includeEdge: Boolean
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // The live layout manager's span count wins over the constructor value, so the spacing
        // follows span changes made at runtime.
        val spans = when (val layoutManager = parent.layoutManager) {
            is GridLayoutManager -> layoutManager.spanCount
            is StaggeredGridLayoutManager -> layoutManager.spanCount
            else -> spanCount
        }
        // Staggered layouts don't place items by position, so spanIndex is preferred; position
        // modulo spans is only a fallback.
        val column = when (val params = view.layoutParams) {
            is GridLayoutManager.LayoutParams -> params.spanIndex
            is StaggeredGridLayoutManager.LayoutParams -> params.spanIndex
            else -> position % spans
        }

        // With spans 3 and spacing 12, columns get left/right of 12/4, 8/8 and 4/12: the outer
        // edges are 12 and each inner gap adds up to 12. Without the edge, they get 0/8, 4/4 and
        // 8/0. Integer division can shave a pixel when spacing isn't divisible by spans.
        if (includeEdge) {
            outRect.left = spacing - column * spacing / spans
            outRect.right = (column + 1) * spacing / spans
            if (position < spans) outRect.top = spacing
            outRect.bottom = spacing
        } else {
            outRect.left = column * spacing / spans
            outRect.right = spacing - (column + 1) * spacing / spans
            if (position >= spans) outRect.top = spacing
        }
    }
}
