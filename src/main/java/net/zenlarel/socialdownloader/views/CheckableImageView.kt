/*
 * Adds a checked state to an image view and shows it as a black scrim that animates in and out.
 * setChecked stores the flag and refreshes the drawable state, so state-list drawables see
 * state_checked, plus state_selected when the view is also selected. It then runs the animator
 * between 0 and 1, whose update listener feeds mCheckProgress, which draw turns into the overlay.
 */
package net.zenlarel.socialdownloader.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.widget.Checkable

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.ColorUtils

import net.zenlarel.socialdownloader.Tools

open class CheckableImageView : AppCompatImageView, Checkable {
    private var mChecked = false
    /**
     * Progress from 0 (no scrim) to 1 (full scrim), written only by the animator's update
     * listener.
     */
    private var mCheckProgress = 0F
    private val valueAnimator = ValueAnimator.ofFloat(0F, 1F)
    private val CheckedState = intArrayOf(android.R.attr.state_checked)
    private val SelectedState = intArrayOf(android.R.attr.state_checked, android.R.attr.state_selected)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Clearing listeners first keeps a repeated onFinishInflate call from stacking a second
        // update listener on the same animator.
        valueAnimator.removeAllListeners()
        valueAnimator.removeAllUpdateListeners()
        valueAnimator.duration = 400
        valueAnimator.addUpdateListener { animation: ValueAnimator ->
            mCheckProgress = animation.animatedValue as Float
            invalidate()
        }
        // The duration, update listener and interpolator are set up only here. A view made in code
        // without inflation still animates, but mCheckProgress never changes, so no scrim is drawn.
        valueAnimator.interpolator = Tools.alphaIn
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // The scrim is drawn over the image in proportion to mCheckProgress. For example, at a
        // thickness of 0.5 the overlay alpha is 90.
        if (mCheckProgress == 0F) return
        canvas.drawColor(ColorUtils.setAlphaComponent(Color.BLACK, (180 * mCheckProgress).toInt()))
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // The two extra slots cover the larger of the arrays merged below, SelectedState.
        val drawableState = super.onCreateDrawableState(extraSpace + 2)
        if (isChecked) {
            if (isSelected) {
                mergeDrawableStates(drawableState, SelectedState)
            } else {
                mergeDrawableStates(drawableState, CheckedState)
            }
        }

        return drawableState
    }

    /**
     * Only recomputes the drawable state; this override does not store the activated flag.
     */
    override fun setActivated(activated: Boolean) {
        refreshDrawableState()
    }

    override fun toggle() {
        isChecked = !mChecked
    }

    override fun isChecked(): Boolean {
        return mChecked
    }

    override fun setChecked(checked: Boolean) {
        if (mChecked != checked) {
            mChecked = checked
            refreshDrawableState()
            // A running animation is first snapped to its end value and then restarted from a
            // fixed start, so unchecking mid-fade jumps progress to 1 and fades from 1 to 0.
            if (valueAnimator.isRunning) {
                valueAnimator.end()
            }
            valueAnimator.setFloatValues(if (checked) 0F else 1F, if (checked) 1F else 0F)
            valueAnimator.start()
        }
    }
}
