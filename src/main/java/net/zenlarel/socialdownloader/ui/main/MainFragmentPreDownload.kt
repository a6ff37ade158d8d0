/*
 * Copies the current selections into the pending-download list. Then, on the UI dispatcher, it
 * scrolls the media list to the first pending item and starts the download in a posted callback.
 */
package net.zenlarel.socialdownloader.ui.main

import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.ToolKt.Companion.UI

internal suspend fun MainFragment.preDownloadAction() {
    pendingDownloads.clear()
    pendingDownloads.addAll(selections)
    withContext(Dispatchers.UI) {
        requireView().findViewById<RecyclerView>(
            R.id.media_rv
        )?.apply {
            // get(0) throws on an empty list, so at least one item must be selected. indexOf gives
            // -1 if that item is not in the current adapter.
            scrollToPosition(
                adaptersManager.currentAdapter.itemsList().indexOf(
                    pendingDownloads.get(0)
                )
            )
            post {
                performDownload()
            }
        }
    }
}
