/*
 * Wraps a request for the updater's fragment to recompute its clear-selection button visibility,
 * so the request can run later as a Runnable.
 */
package net.zenlarel.socialdownloader.ui.main

internal class ClearSelectionVisibilityRunnable internal constructor(
    private val clearSelectionVisibilityTask: ClearSelectionUpdater,
    selectionIsEmpty: Boolean,
    targetVisibility: Int
) : Runnable {
    override fun run() {
        clearSelectionVisibilityTask.fragment.updateClearSelectionButtonVisibility()
    }
}
