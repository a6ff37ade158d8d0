/*
 * When run, finds the previous-image view in the layout and attaches a TranslateTouchListener
 * using the negated margin.
 */
package net.zenlarel.socialdownloader.views

import androidx.appcompat.widget.AppCompatImageView
import net.zenlarel.socialdownloader.R

class PreviousImagePost(private val layout: PreviewLayout, private val margin: Float) : Runnable {
    override fun run() {
        val previousImage = layout.findViewById<AppCompatImageView>(R.id.previous_image)
        previousImage.setOnTouchListener(layout.TranslateTouchListener(previousImage, -margin))
    }
}
