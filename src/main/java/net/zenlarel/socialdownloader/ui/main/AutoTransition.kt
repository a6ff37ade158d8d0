/*
 * Runs three transitions one after another: outgoing views fade out, moved views change bounds,
 * then new views fade in. Setting side staggers the bounds change by each view's distance from
 * that edge.
 */
package net.zenlarel.socialdownloader.ui.main

import android.view.Gravity
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.SidePropagation
import androidx.transition.TransitionSet

class AutoTransition : TransitionSet() {
    var side: Int = Gravity.END
        set(value) {
            field = value

            (getTransitionAt(1))?.let {
                val propagation = SidePropagation().apply {
                    setSide(side)
                    setPropagationSpeed(0.6f)
                }
                it.propagation = propagation
            }
        }

    init {
        ordering = ORDERING_SEQUENTIAL
        addTransition(Fade(Fade.OUT))
            .addTransition(ChangeBounds())
            .addTransition(Fade(Fade.IN))

    }
}
