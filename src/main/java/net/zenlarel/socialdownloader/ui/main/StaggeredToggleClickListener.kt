/*
 * Flips the toggle icon and switches the media grid between the fragment's staggered and regular
 * grid layout managers to match. The choice is recorded in isStaggeredGridLayoutManager. The swap
 * is animated with a delayed transition on the grid.
 */
package net.zenlarel.socialdownloader.ui.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.views.PlainCheckableImageView

class StaggeredToggleClickListener(
    private val imageView: PlainCheckableImageView,
    private val fragment: MainFragment
) : View.OnClickListener {
    override fun onClick(view: View) {
        imageView.toggle()
        fragment.requireView().findViewById<RecyclerView>(R.id.media_rv)?.let { recyclerView ->
            TransitionManager.beginDelayedTransition(recyclerView)
            // The icon's new checked state picks the manager, so checked means staggered.
            val newLayoutManager = if (imageView.isChecked) {
                fragment.isStaggeredGridLayoutManager = true
                fragment.staggeredGridLayoutManager
            } else {
                fragment.isStaggeredGridLayoutManager = false
                fragment.gridLayoutManager
            }

            recyclerView.layoutManager = newLayoutManager
        }
    }
}
