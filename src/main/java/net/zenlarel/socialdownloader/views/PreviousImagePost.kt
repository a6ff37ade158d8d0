package net.zenlarel.socialdownloader.views

import androidx.appcompat.widget.AppCompatImageView
import net.zenlarel.socialdownloader.R

class PreviousImagePost(private val with: PreviewLayout, private val margin: Float) : Runnable {
    override fun run() {
        val previousImage = with.findViewById<AppCompatImageView>(R.id.previous_image)
        previousImage.setOnTouchListener(with.TranslateTouchEvent(previousImage, -margin))
    }
}
