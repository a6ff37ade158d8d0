package net.zenlarel.socialdownloader.ui.main

import androidx.constraintlayout.motion.widget.MotionLayout
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.views.URLText

class PortalClosedLayoutRunnable(
    private val layout: MotionLayout,
    private val parent: PortalClosedTextRunnable
) : Runnable {

    override fun run() {
        // The URL field is closed before its text is cleared, and focus then moves to the layout.
        parent.fragment.requireView().findViewById<URLText>(R.id.text_url)?.onBackPressed()
        parent.text.setText("")
        layout.requestFocus()
        // Return to the start state once the cleared text has been laid out
        layout.post { layout.transitionToState(R.id.start) }
    }
}
