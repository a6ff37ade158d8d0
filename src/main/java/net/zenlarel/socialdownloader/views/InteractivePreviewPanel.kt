/*
 * A web view that refuses touches while its parent view is not visible or not fully opaque. In
 * that case it returns false without consuming the touch; otherwise normal web view handling
 * applies.
 */
package net.zenlarel.socialdownloader.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewParent

@Suppress("unused")
class InteractivePreviewPanel : AdvancedWebView {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        (parent as? View)?.takeIf {
            // For example, a parent fading in at alpha 0.5 blocks touches, and a parent that is
            // not a View never does.
            it.visibility != View.VISIBLE || it.alpha != 1.0f
        }?.apply { return false }
        return super.onTouchEvent(event)
    }
}
