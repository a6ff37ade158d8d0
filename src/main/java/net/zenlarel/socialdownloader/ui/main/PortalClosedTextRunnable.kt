/*
 * Posts a PortalClosedLayoutRunnable onto the motion layout, passing itself so that runnable can
 * reach the URL text and the fragment. Without a motion layout, nothing happens.
 */
package net.zenlarel.socialdownloader.ui.main

import androidx.constraintlayout.motion.widget.MotionLayout
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.views.URLText

class PortalClosedTextRunnable(
    val text: URLText,
    val fragment: MainFragment
) : Runnable {

    override fun run() {
        fragment.requireView().findViewById<MotionLayout>(R.id.motionLayout)?.let { layout ->

            layout.post(PortalClosedLayoutRunnable(layout, this))
        }


    }
}
