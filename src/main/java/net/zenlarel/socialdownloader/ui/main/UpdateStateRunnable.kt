/*
 * Runnable that calls updateState on the given MotionLayout, so the call can be posted to run
 * later.
 */
package net.zenlarel.socialdownloader.ui.main

import androidx.constraintlayout.motion.widget.MotionLayout

class UpdateStateRunnable(private val layout: MotionLayout) : Runnable {
    override fun run() = layout.updateState()
}
