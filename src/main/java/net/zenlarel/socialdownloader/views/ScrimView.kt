/*
 * A full-display overlay view that is clickable and focusable in touch mode only while its alpha
 * is exactly 1, so it consumes touches only when fully opaque.
 */
package net.zenlarel.socialdownloader.views

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

class ScrimView : View {
    constructor(context: Context?) : super(context) {
        // Each constructor sizes the view to the whole display, read from the system display
        // metrics at construction.
        layoutParams = ConstraintLayout.LayoutParams(Resources.getSystem().displayMetrics.widthPixels,
            Resources.getSystem().displayMetrics.heightPixels)
        isFocusable = false
        // A new view's alpha defaults to 1, so the scrim starts out clickable.
        isClickable = alpha == 1f
        isFocusableInTouchMode = alpha == 1f
    }
    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs) {
        layoutParams = ConstraintLayout.LayoutParams(Resources.getSystem().displayMetrics.widthPixels,
            Resources.getSystem().displayMetrics.heightPixels)
        isFocusable = false
        isClickable = alpha == 1f
        isFocusableInTouchMode = alpha == 1f
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        layoutParams = ConstraintLayout.LayoutParams(Resources.getSystem().displayMetrics.widthPixels,
            Resources.getSystem().displayMetrics.heightPixels)
        isFocusable = false
        isClickable = alpha == 1f
        isFocusableInTouchMode = alpha == 1f
    }

    /**
     * Recomputed on every alpha change, so any value below 1, for example 0.5 during a fade, lets
     * touches pass through.
     */
    override fun setAlpha(alpha: Float) {
        super.setAlpha(alpha)
        isClickable = alpha == 1f
        isFocusableInTouchMode = alpha == 1f
    }
}
