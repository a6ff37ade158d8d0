/*
 * Posts to the media grid so its layout is unsuppressed on a later message, undoing
 * PreviewRequestRunnable. The grid is looked up again inside the post.
 */
package net.zenlarel.socialdownloader.ui.main

import androidx.recyclerview.widget.RecyclerView
import net.zenlarel.socialdownloader.R

class PreviewPanelClosedRunnable(private val fragment: MainFragment): Runnable {
    override fun run() {
        fragment.requireView().findViewById<RecyclerView>(R.id.media_rv)?.post {
            fragment.requireView().findViewById<RecyclerView>(R.id.media_rv)?.suppressLayout(false)
        }
    }

}
