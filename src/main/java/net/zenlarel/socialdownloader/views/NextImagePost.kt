package net.zenlarel.socialdownloader.views

import androidx.appcompat.widget.AppCompatImageView
import net.zenlarel.socialdownloader.R

class NextImagePost(private val with: PreviewLayout, private val margin: Float) : Runnable {
    override fun run() {
        val nextImage = with.findViewById<AppCompatImageView>(R.id.next_image)
        nextImage.setOnTouchListener(with.TranslateTouchEvent(nextImage, margin))
    }
}
