/*
 * Mirrors a selection transition's lifecycle into the fragment's selectionTransitionInProgress
 * flag. The flag is true after start or resume, and false once the transition ends, pauses or is
 * cancelled.
 */
package net.zenlarel.socialdownloader.ui.main

import androidx.transition.Transition

internal class SelectionTransitionListener(private val fragment: MainFragment) : Transition.TransitionListener {
    override fun onTransitionEnd(transition: Transition) {
        fragment.selectionTransitionInProgress = false
    }

    override fun onTransitionResume(transition: Transition) {
        fragment.selectionTransitionInProgress = true
    }

    /**
     * A paused transition reads as not in progress, the same as an ended one.
     */
    override fun onTransitionPause(transition: Transition) {
        fragment.selectionTransitionInProgress = false
    }

    override fun onTransitionCancel(transition: Transition) {
        fragment.selectionTransitionInProgress = false
    }

    override fun onTransitionStart(transition: Transition) {
        fragment.selectionTransitionInProgress = true
    }
}
