package net.zenlarel.socialdownloader.ui.main

import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.TransitionManager
import com.google.android.material.textview.MaterialTextView
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.Tools
import net.zenlarel.socialdownloader.views.LoadingImageView
import java.util.Locale

/**
 * A runnable class that updates the UI when selections are made or cleared in the main fragment.
 * This class is responsible for updating the filter panel,
 * clear selection text, and smooth selection animations.
 */
internal class ClearSelectionUpdater(val fragment: MainFragment) : Runnable {
    /**
     * The main logic of the runnable class.
     * This class is responsible for updating the UI when selections are made or cleared.
     */

    override fun run() {
        // Update size text
        val sizeSelected =
            fragment.view!!.findViewById<AppCompatTextView>(R.id.size_digit)
        sizeSelected.text =
            if (fragment.selections.size == 1) {
                // A single selection shows that item's own size, and several selections show their
                // summed size.
                Tools.getHumanReadableSize(fragment.selections[0].size)
            } else if (fragment.selections.isNotEmpty()) {
                Tools.getHumanReadableSize(fragment.getCumulativeSizeFromSelection())
            } else {
                "/sdcard/Download/ImageDownloader"
            }
        // Mark the status icon active or inactive
        fragment.view!!.findViewById<LoadingImageView>(R.id.downloading_icon_status)
            ?.setActiveInactive(fragment.selections.isNotEmpty())

        // Update button text
        if (!fragment.isDownloading) {
            val button =
                fragment.view!!.findViewById<MaterialTextView>(R.id.download_all_button)
            button.text =
                if (fragment.selections.size > 1) {
                    String.format(
                        button.context.getString(R.string.download_n),
                        fragment.selections.size.toString()
                    )
                } else if (fragment.selections.size == 1) {
                    String.format(
                        button.context.getString(R.string.download_one_as_x),
                        fragment.selections[0].extension?.uppercase(Locale.getDefault())
                    )
                } else {
                    "Select items to download"
                }
        }

        // This is read once so the retry path receives the same empty state that chose the
        // visibility.
        val isEmpty = fragment.selections.isEmpty()

        // Determine visibility based on the item count
        val visibility = if (isEmpty) View.GONE else View.VISIBLE
        // Don't proceed if the visibility did not change
        if (visibility == fragment.view!!
                .findViewById<MaterialTextView>(R.id.clear_selection).visibility
        ) {
            // The text updates above run on every call, but the transition and constraint changes
            // only happen when the clear-selection visibility actually flips.
            return
        }
        val filterPanel =
            fragment.view?.findViewById<ConstraintLayout>(R.id.filter_panel) ?: return
        // if no transition is in progress, do the transition; otherwise retry later
        if (!fragment.selectionTransitionInProgress) {
            // Reuse the fragment's transition, sliding from the side matching the change
            val autoTransition = fragment.autoTransition
            // Clearing the selection slides from the start edge, and selecting slides from the end
            // edge.
            autoTransition.side = (
                if (isEmpty) {
                    Gravity.START
                } else {
                    Gravity.END
                }
            )
            // The transition object is reused across runs, so removing before adding keeps exactly
            // one copy of the listener attached.
            autoTransition.removeListener(fragment.selectionTransitionListener)
            autoTransition.addListener(fragment.selectionTransitionListener)
            // Start recording changes to the view hierarchy
            TransitionManager.beginDelayedTransition(filterPanel, autoTransition)

            // Change the endToStart rule of the selected text
            val constraintSet = ConstraintSet()
            // Cloning captures the panel's current constraints, so only the end anchor of
            // selected_text changes.
            constraintSet.clone(filterPanel)
            if (isEmpty) {
                // With clear_selection gone, selected_text stretches up to the checkbox instead.
                constraintSet.getConstraint(R.id.selected_text).layout.endToStart =
                    R.id.checkbox
            } else {
                constraintSet.getConstraint(R.id.selected_text).layout.endToStart =
                    R.id.clear_selection
            }
            // Apply the changes
            constraintSet.applyTo(filterPanel)
            // Now change the visibility of the clear selection
            val selectionElement = filterPanel.findViewById<MaterialTextView>(R.id.clear_selection)
            // Both the constraint change and this visibility change happen after
            // beginDelayedTransition, so they animate together.
            selectionElement.visibility = visibility
        } else {
            // While another selection transition is running, the change is retried after 400 ms
            // with the captured state instead of interrupting it.
            filterPanel.postDelayed(
                ClearSelectionVisibilityRunnable(this, isEmpty, visibility),
                400L
            )
        }
    }
}
