/*
 * When run, finds the next-image view in the layout and attaches a TranslateTouchListener using
 * the positive margin.
 */
package net.zenlarel.socialdownloader.views

import androidx.appcompat.widget.AppCompatImageView
import net.zenlarel.socialdownloader.R

class NextImagePost(private val layout: PreviewLayout, private val margin: Float) : Runnable {
    override fun run() {
        val nextImage = layout.findViewById<AppCompatImageView>(R.id.next_image)
        nextImage.setOnTouchListener(layout.TranslateTouchListener(nextImage, margin))
    }
}
