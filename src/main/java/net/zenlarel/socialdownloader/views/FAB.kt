/*
 * Styles a CircularImageView as a floating action button. Each constructor applies the same ripple
 * background, centred close icon, translucent black tint and 14 dp elevation. These run after the
 * superclass constructor, so they replace anything it set for these properties.
 */
package net.zenlarel.socialdownloader.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.ImageViewCompat

import net.zenlarel.socialdownloader.R

class FAB : CircularImageView {
    constructor(context: Context) : super(context) {
        background = ContextCompat.getDrawable(context, R.drawable.fab_ripple)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        // The icon is loaded through the application context, so it is resolved against the
        // application theme, while the background uses the view's own context.
        setImageDrawable(ContextCompat.getDrawable(context.applicationContext,  R.drawable.ic_baseline_close_24))
        // One tint for every state: black at alpha 150 of 255, about 59 percent opacity.
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(ColorUtils.setAlphaComponent(Color.BLACK, 150)))
        // 14 dp is scaled by the display density, so at density 2.0 this gives 28 px of elevation.
        elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, context.resources.displayMetrics)
    }

    /**
     * Same setup as the first constructor; keep all three in step when changing the look.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        background = ContextCompat.getDrawable(context, R.drawable.fab_ripple)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        setImageDrawable(ContextCompat.getDrawable(context.applicationContext, R.drawable.ic_baseline_close_24))
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(ColorUtils.setAlphaComponent(Color.BLACK, 150)))
        elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, context.resources.displayMetrics)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        background = ContextCompat.getDrawable(context, R.drawable.fab_ripple)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        setImageDrawable(ContextCompat.getDrawable(context.applicationContext, R.drawable.ic_baseline_close_24))
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(ColorUtils.setAlphaComponent(Color.BLACK, 150)))
        elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, context.resources.displayMetrics)
    }
}
