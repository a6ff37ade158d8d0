/*
 * A checkable grid cell that animates its selection and shows per-item download progress.
 * setChecked updates the state, tells toggleListener and drives one shared ValueAnimator. Each
 * animator frame goes through updateAnimationFrame, which scales and slides the tick view and sets
 * the thumbnail's animationProgress. The download callbacks swap the tick's image to a pie
 * progress drawable. On completion the item is unchecked and downloadedMode is set; on failure the
 * view shakes and is unchecked. The pie is replaced by the check drawable only once an uncheck has
 * been applied, at the animation's end when animated.
 */
package net.zenlarel.socialdownloader.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Checkable
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import kotlin.math.max
import kotlin.math.min

import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.ToolKt.Companion.getDp
import net.zenlarel.socialdownloader.ToolKt.Companion.fastOutReallySlowInInterpolator
import net.zenlarel.socialdownloader.ToolKt.Companion.shakeView
import net.zenlarel.socialdownloader.Tools
import net.zenlarel.socialdownloader.ui.main.MainFragment
import net.zenlarel.socialdownloader.ui.main.PieProgressDrawable

class GalleryItem : FrameLayout, Checkable, Tools.DownloadPresenterObject {

    private var checked = false
    /**
     * Forwards the flag to the child with id thumbnail, if such a child exists.
     */
    var downloadedMode = false
        set(value) {
            field = value
            findViewById<GalleryImageView>(R.id.thumbnail)?.downloadedMode = value
        }

    interface ToggleListener {
        fun onViewToggled(view: View, newStatusIsChecked: Boolean)
    }

    /**
     * A radius of 0 makes the outline and its clip a plain rectangle.
     */
    val galleryItemRadius = 0f

    private var galleryImageView: GalleryImageView? = null
    /**
     * Holds the last frame value from 0 (hidden) to 1 (fully selected).
     */
    private var mCheckProgress = 0f
    private val checkDrawable = ContextCompat.getDrawable(context, R.drawable.ic_check_black_24dp)
    private val progressDrawable = PieProgressDrawable().apply {
        setColor(ContextCompat.getColor(context, R.color.bg))
    }
    private val tickOffset = getDp(5f)

    var toggleListener: ToggleListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View?, outline: Outline) {
                outline.setRoundRect(0, 0, width, height, galleryItemRadius)
            }
        }
        clipToOutline = true

        galleryImageView = findViewById(R.id.galleryImageView)

        // The post waits until the tick has been laid out, so its width and height are real when
        // the pie bounds are copied from them.
        findViewById<CircularImageView>(R.id.tick)?.post {
            progressDrawable.setBounds(
                    0,
                    0,
                    findViewById<CircularImageView>(R.id.tick).width,
                    findViewById<CircularImageView>(R.id.tick).height
            )
        }
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // Cells are square unless the staggered grid layout is in use
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
                widthMeasureSpec,
                if (MainFragment.getInstance().isStaggeredGridLayoutManager) heightMeasureSpec else widthMeasureSpec
        )
    }

    /**
     * One extra slot is reserved so that state_checked can be merged in when the item is checked.
     */
    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (checked) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    override fun setChecked(checked: Boolean) {
        // The toggle is deferred to the message queue, and it is dropped while the tick shows a
        // progress drawable whose level is not full (10000).
        post {
            // Ignore taps while a download is still in progress
            if (findViewById<CircularImageView>(R.id.tick).drawable is PieProgressDrawable &&
                    (findViewById<CircularImageView>(R.id.tick).drawable as PieProgressDrawable).level != 10000
            ) {
                return@post
            }

            setChecked(checked, true)
        }
    }

    /**
     * Applies the check state either through the animator or instantly. The public
     * setChecked(Boolean) reaches it only after its progress guard.
     */
    fun setChecked(checked: Boolean, isAnimated: Boolean) {
        var newCheckedState = checked

        // A call that leaves the state unchanged returns early, except for checked plus
        // downloaded. For example, checked = true with downloaded = true and a request of true
        // falls through and ends up unchecking.
        if (this.checked == newCheckedState && (!this.checked || !downloadedMode)) return

        // A checked item that is already downloaded always gets unchecked
        if (this.checked && downloadedMode) newCheckedState = false

        this.checked = newCheckedState

        // The listener hears the final state before any animation runs.
        toggleListener?.onViewToggled(this, this.checked)

        // Old end listeners are dropped so a superseded animation's runnable does not run. end()
        // still pushes its final value through the update listener before the new run starts.
        valueAnimator.removeAllListeners()
        if (valueAnimator.isRunning) {
            valueAnimator.end()
        }

        // After an uncheck, this restores the check icon in place of the progress pie. A checked
        // item keeps whatever the tick shows.
        val runnable = Runnable {
            if (!this.checked) {
                if (findViewById<CircularImageView>(R.id.tick).drawable is PieProgressDrawable) {
                    findViewById<CircularImageView>(R.id.tick).setImageDrawable(checkDrawable)
                }
            }
        }

        if (isAnimated) {
            valueAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    runnable.run()
                }
            })
        } else {
            runnable.run()
        }

        if (isAnimated) {
            // Checking animates from 0 to 1, and unchecking from 1 to 0.
            valueAnimator.setFloatValues(
                    if (this.checked) 0f else 1f,
                    if (!this.checked) 0f else 1f
            )
            valueAnimator.start()
        } else {
            // Without animation, this jumps straight to the final frame.
            updateAnimationFrame(if (!this.checked) 0f else 1f)
        }

        refreshDrawableState()
    }

    override fun isChecked() = checked

    override fun toggle() {
        setChecked(!checked)
    }

    private val slowInterpolator = fastOutReallySlowInInterpolator
    /**
     * For a tick of width w, progress 0 moves it by (−w + tickOffset) on both axes at scale 0,
     * which hides it up and to the left. Progress 1 leaves it offset by tickOffset at full scale.
     */
    private fun updateAnimationFrame(progress: Float) {
        mCheckProgress = progress
        galleryImageView?.animationProgress = progress

        findViewById<CircularImageView>(R.id.tick)?.let {
            it.translationY = -(it.width * (1f - mCheckProgress)) + tickOffset
            it.translationX = -(it.width * (1f - mCheckProgress)) + tickOffset
            it.scaleX = mCheckProgress
            it.scaleY = mCheckProgress
        }
    }

    /**
     * It is created after slowInterpolator in declaration order, so the interpolator is already
     * set. One update listener feeds every frame to updateAnimationFrame.
     */
    private val valueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = SELECTION_DURATION
        removeAllUpdateListeners()
        addUpdateListener { animation -> updateAnimationFrame(animation.animatedValue as Float) }
        interpolator = slowInterpolator
    }

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
        /**
         * The duration of the selection animation, in milliseconds.
         */
        const val SELECTION_DURATION = 400L
    }

    /**
     * The first progress callback swaps the tick's image to the pie, and later calls only update
     * its level.
     */
    override fun onDownloadProgress(percentage: Float) {
        if (findViewById<CircularImageView>(R.id.tick).drawable !is PieProgressDrawable) {
            findViewById<CircularImageView>(R.id.tick).setImageDrawable(progressDrawable)
        }

        // The percentage is clamped to 0..100 and scaled to a level of 0..10000. For example, 42.5
        // gives 4250, and 100 gives 10000, the full value that setChecked(Boolean) looks for.
        progressDrawable.level = (max(min(percentage, 100f), 0f) * 100f).toInt()
        progressDrawable.invalidateSelf()
    }

    override fun onDownloadCompleted() {
        // This calls the two-argument setChecked directly, so the pie guard does not apply. The
        // animation's end runnable then swaps the pie back to the check icon.
        setChecked(false, true)
        downloadedMode = true
    }

    override fun onDownloadFailed() {
        shakeView(this)
        // The uncheck is deferred to the next animation frame, after the shake has started. It
        // bypasses the guard in setChecked(Boolean), which drops it while the pie is not full.
        postOnAnimation(Runnable { setChecked(false, true) })
    }
}
