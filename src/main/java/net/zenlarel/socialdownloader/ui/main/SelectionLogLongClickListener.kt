/*
 * On long press, logs each selected item's fetched URL, plus its media URL when the item is marked
 * HD.
 */
package net.zenlarel.socialdownloader.ui.main

import android.view.View
import net.zenlarel.socialdownloader.Tools

internal class SelectionLogLongClickListener internal constructor(private val owner: ViewCreatedRunnable) :
    View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        for (item in owner.fragment.selections) {
            if (item.isInHD)
                Tools.logBbwi("selection: hD: " + item.mediaUrl)
            Tools.logBbwi("selection: " + item.fetchedUrl)
        }
        // Returning true consumes the long press.
        return true
    }
}
