/*
 * Draws a horizontal bar filled with a diagonal accent-to-sakura gradient, whose drawn width
 * animates toward the percentage given to setProgress. setProgress clamps the value, fades the
 * view in and hands the width change to a ProgressAnimation. Each animation frame updates
 * mDrawWidth and invalidates, and onDraw fills a rectangle of that width. Reaching 100 fades the
 * view out, and a finished animation starts the next one waiting in mAnimationQueue. Only the
 * percentage is saved and restored with the view state.
 */
package net.zenlarel.socialdownloader.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.animation.Transformation
import androidx.core.content.ContextCompat
import java.util.ArrayDeque
import java.util.Queue
import kotlin.math.abs
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.Tools

class AnimatedProgressBar: View {

    companion object {
        /**
         * Fades in and out take 200 ms; each width animation takes 500 ms.
         */
        private const val ALPHA_DURATION = 200L
        private const val PROGRESS_DURATION = 500L
    }

    /**
     * Percent of progress
     */
    private var mProgress = 0

    /**
     * Actual length of progress UI
     */
    private var mDrawWidth = 0

    /**
     * Every constructor sets this to false, so lowering the progress restarts the fill from zero
     * width instead of shrinking it.
     */
    private var mBidirectionalAnimate = true

    fun getProgress(): Int {
        return mProgress
    }

    /**
     * Example: on a 720 px bar going from 20 to 45, the target width is 45 * 720 / 100 = 324, and
     * the bar animates from the current mDrawWidth toward it; a value of 130 is treated as 100.
     */
    fun setProgress(progress: Int) {
        // Fix the progress value out of bounds
        val newProgress = when {
            progress > 100 -> 100
            progress < 0   -> 0
            else           -> progress
        }

        if (alpha < 1)
            fadeIn()

        // measuredWidth is 0 before the first measure pass, which makes every target width 0.
        val width = measuredWidth

        // Hack to clip the area
        mRect.left = 0
        mRect.top = 0
        // Only top and bottom are set here; left stays 0, and right is set from mDrawWidth on
        // every draw.
        mRect.bottom = bottom - top

        // Reset mDrawWidth when progress goes backwards and bidirectional animation is off
        if (newProgress < mProgress && !mBidirectionalAnimate)
            mDrawWidth = 0
        else {
            // done. Don't break if statement, as we need to run fadeOut now and update mProgress
            if (newProgress == mProgress && newProgress == 100) {
                // A repeated 100 after the bar already reached 100 fades out here directly, since
                // no width change will start an animation that could do it.
                preFadeOut()
            }
        }

        // update mProgress
        mProgress = newProgress

        // Required width to attain for the current progress
        val drawWidth = (newProgress * width) / 100

        // Difference between drawWidth and currently drawn width
        val deltaWidth = drawWidth - mDrawWidth

        // Animate if delta is not Zero
        if (deltaWidth != 0)
            // deltaWidth is negative when the bar shrinks, and ProgressAnimation then adds a
            // negative share of it each frame.
            animateView(mDrawWidth, deltaWidth, width)
    }

    /**
     * Gradient end colors; the shader that uses them is built only after layout, in the posted
     * block of each constructor.
     */
    internal val startColor = ContextCompat.getColor(context, R.color.colorAccent)
    internal val endColor = ContextCompat.getColor(context, R.color.sakura)
    internal val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mRect = Rect()

    /**
     * Width animations use the shared Tools.interpolator, while fades use a linear one.
     */
    private val mProgressInterpolator: Interpolator = Tools.interpolator
    private val mAlphaInterpolator: Interpolator = LinearInterpolator()
    private val mAnimationQueue: Queue<Animation> = ArrayDeque()

    constructor(context: Context?): super(context) {
        mBidirectionalAnimate = false

        // trigger to run when measurements are performed
        post {
            // Posted so width and height hold laid-out values; the gradient runs from the top-left
            // to the bottom-right corner and mirrors beyond it, and it is built only once.
            mPaint.shader = LinearGradient(0F, 0F,
                    width.toFloat(), height.toFloat(),
                    startColor, endColor, Shader.TileMode.MIRROR)
        }
    }

    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs) {
        mBidirectionalAnimate = false

        // trigger to run when measurements are performed
        post {
            mPaint.shader = LinearGradient(0F, 0F,
                    width.toFloat(), height.toFloat(),
                    startColor, endColor, Shader.TileMode.MIRROR)
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttrs: Int): super(context, attrs, defStyleAttrs) {
        mBidirectionalAnimate = false

        // trigger to run when measurements are performed
        post {
            mPaint.shader = LinearGradient(0F, 0F,
                    width.toFloat(), height.toFloat(),
                    startColor, endColor, Shader.TileMode.MIRROR)
        }
    }

    override fun onDraw(canvas: Canvas) {
        mPaint.strokeWidth = height.toFloat()

        // mRect.left is 0, so the filled rectangle spans from the left edge for mDrawWidth pixels
        // over the full height set in setProgress.
        mRect.right = mRect.left + mDrawWidth

        canvas.drawRect(mRect, mPaint)
    }

    private fun animateView(initialWidth: Int, deltaWidth: Int, maxWidth: Int) {
        val animation = ProgressAnimation(initialWidth, deltaWidth, maxWidth)
        animation.duration = PROGRESS_DURATION
        animation.interpolator = mProgressInterpolator

        // If there are already some other animations in queue..
        if (!mAnimationQueue.isEmpty())
            // Queued only when others are already waiting; otherwise startAnimation starts it
            // right away, replacing any animation the view is running.
            mAnimationQueue.add(animation)
        else
            startAnimation(animation)
    }

    private fun fadeIn() {
        animate().alpha(1F).setDuration(ALPHA_DURATION)
                .setInterpolator(mAlphaInterpolator).start()
    }

    private fun preFadeOut() {
        fadeOut()
    }

    fun fadeOut() {
        // Skips a new fade when the view is already fully transparent, so repeated calls at 100 do
        // not restart the animator.
        if (alpha == 0F)
            return

        animate().alpha(0F).setDuration(ALPHA_DURATION)
                .setInterpolator(mAlphaInterpolator).start()
    }

    /**
     * Animates the drawn width towards the required width
     */
    private inner class ProgressAnimation(private val mInitialWidth: Int, private val mDeltaWidth: Int, private val mMaxWidth: Int) : Animation() {

        override fun willChangeBounds(): Boolean {
            return false
        }

        override fun willChangeTransformationMatrix(): Boolean {
            return false
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // Example: from 100 px with a delta of 224, interpolatedTime 0.5 gives 100 + 112 = 212
            // px; widths beyond mMaxWidth are not applied, so the bar never draws wider than the
            // width it was started with.
            val drawWidth = mInitialWidth + (mDeltaWidth * interpolatedTime).toInt()
            if (drawWidth <= mMaxWidth) {
                mDrawWidth = drawWidth
                invalidate()
            }

            val diff = abs(1 - interpolatedTime)
            // Treated as the last frame when time is within 0.00001 of 1; only then does a full
            // bar fade out and the next queued animation start.
            if (diff < 0.00001) {
                if (mProgress >= 100)
                    preFadeOut()

                if (!mAnimationQueue.isEmpty())
                    startAnimation(mAnimationQueue.poll())
            }
        }
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        var sState: Parcelable? = state

        if (sState is Bundle) {
            val bundle = sState
            // Only the percentage comes back; mDrawWidth keeps its current value until the next
            // setProgress animates it.
            mProgress = bundle.getInt("progressState")
            sState = bundle.getParcelable("instanceState")
        }

        super.onRestoreInstanceState(sState)
    }

    override fun onSaveInstanceState(): Parcelable? {
        // The super state is wrapped together with the progress in a Bundle, which
        // onRestoreInstanceState unpacks using the same two keys.
        return Bundle().also {
            it.putParcelable("instanceState", super.onSaveInstanceState())
            it.putInt("progressState", mProgress)
        }
    }

}
