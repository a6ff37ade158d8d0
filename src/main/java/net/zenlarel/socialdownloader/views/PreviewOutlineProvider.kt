/*
 * Rounds the panel's outline with the radius dimension resource; the constructor turns on clipping
 * so the panel's content is cut to that rounded shape.
 */
package net.zenlarel.socialdownloader.views

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import net.zenlarel.socialdownloader.R

class PreviewOutlineProvider(private val panel: View) : ViewOutlineProvider() {
    init {
        panel.clipToOutline = true
    }

    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, panel.width, panel.height, panel.resources.getDimension(R.dimen.radius))
    }
}
