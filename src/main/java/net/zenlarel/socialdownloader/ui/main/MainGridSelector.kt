/*
 * Adapts the drag selector to the media grid. Selection can start only while the motion layout is
 * in the fully shown panel state. It counts as active while any selection exists and no download
 * is running. Toggling leaves alone items that are already downloaded or already keyed in the
 * fragment's download request map.
 */
package net.zenlarel.socialdownloader.ui.main

import android.widget.Checkable
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.RecyclerView
import net.zenlarel.socialdownloader.R

class MainGridSelector(
    view: RecyclerView,
    private val fragment: MainFragment,
    private val spans: Int
) : GridDragSelector(view) {
    /**
     * A missing motion layout yields null, and the comparison with true turns that into false.
     */
    override fun canEnterSelectionMode(): Boolean =
        fragment.requireView().findViewById<MotionLayout>(R.id.motionLayout)?.let {
            it.currentState == R.id.media_panel_fully_shown
        } == true


    override fun isInSelectionMode(): Boolean =
    !(fragment.selections.isEmpty() || fragment.isDownloading)

    override fun toggleViewHolder(viewHolder: RecyclerView.ViewHolder, selected: Boolean): Boolean {
        var changed = false

        val view = viewHolder.itemView
        // NO_POSITION means the holder has no adapter position (for example while being removed),
        // so nothing is toggled.
        if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) return false
        val data = fragment.adaptersManager.currentAdapter.itemsList()[viewHolder.adapterPosition]


        // Skipped holders return false, so the result reports whether any checked state was
        // written.
        if (!data.isDownloaded && !fragment.downloadRequestContainersHashMap
                .keys
                .contains(data) && view is Checkable
        ) {
            view.isChecked = selected
            changed = true

        }
        return changed
    }

    override fun isChecked(viewHolder: RecyclerView.ViewHolder): Boolean? =
        (viewHolder.itemView as? Checkable)?.isChecked

}
