/*
 * Displays an image clipped to an oval that fills the view's current width and height. The outline
 * is computed from the view size each time it is requested, so it follows resizes.
 */
package net.zenlarel.socialdownloader.views

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView

open class CircularImageView : AppCompatImageView {

    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)
    /**
     * Each constructor asserts a non-null context and throws on null before reaching the
     * superclass.
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr)

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        // Setting the outline alone only shapes shadows; clipping is what cuts the drawn image to
        // the oval.
        clipToOutline = true
    }
}
