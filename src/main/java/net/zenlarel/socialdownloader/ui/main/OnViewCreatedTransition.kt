/*
 * An AutoTransition preset with the shared alpha-in interpolator and a 200 ms duration.
 */
package net.zenlarel.socialdownloader.ui.main

import androidx.transition.AutoTransition
import net.zenlarel.socialdownloader.Tools

internal class OnViewCreatedTransition : AutoTransition() {
    init {
        interpolator = Tools.alphaIn
        duration = 200
    }
}
