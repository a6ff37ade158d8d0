/*
 * Posts to the media grid so its layout passes are suppressed on a later message, until
 * PreviewPanelClosedRunnable lifts it. The grid is looked up again inside the post.
 */
package net.zenlarel.socialdownloader.ui.main

import androidx.recyclerview.widget.RecyclerView
import net.zenlarel.socialdownloader.R

class PreviewRequestRunnable(private val fragment: MainFragment): Runnable {
    override fun run() {
        fragment.requireView().findViewById<RecyclerView>(R.id.media_rv)?.post {
            fragment.requireView().findViewById<RecyclerView>(R.id.media_rv)?.suppressLayout(true)
        }
    }

}
