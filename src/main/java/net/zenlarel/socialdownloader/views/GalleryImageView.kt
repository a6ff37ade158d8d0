/*
 * Draws a thumbnail with a selection overlay whose strength follows animationProgress: a tinted
 * wash plus a rounded border that thickens as progress grows. In downloaded mode it also draws a
 * corner shadow, a white circle and a completion icon near the top-right corner. The view
 * registers on the default EventBus when attached and unregisters when detached, so its preview
 * handlers only run while it is on screen. A preview request stops an animated drawable, and
 * closing the preview panel starts it again.
 */
package net.zenlarel.socialdownloader.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Animatable
import android.util.AttributeSet

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.ToolKt.Companion.getDp
import net.zenlarel.socialdownloader.events.PreviewPanelClosedEvent
import net.zenlarel.socialdownloader.events.PreviewRequestEvent
import net.zenlarel.socialdownloader.ui.main.MainFragment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GalleryImageView : CheckableImageView {

    var radius = 10f

    private val fixedThickness = resources.getDimension(R.dimen.selection_thickness)
    private val highlightColor = ContextCompat.getColor(context, R.color.selection_highlight_color)
    private val mBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.selection_border_color)
        style = Paint.Style.STROKE
    }
    private val dlCompleteCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
    }
    private val cornerShadow = ContextCompat.getDrawable(context, R.drawable.corner_shadow)
    private val downloadCompleteDrawable = ContextCompat.getDrawable(context, R.drawable.ic_dl_complete)
    private val dlCompleteDrawableSize = getDp(15f).toInt()
    private val dlCompleteCircleSize = getDp(25f)
    private val dlCompleteCircleMargin = getDp(10f)

    /**
     * Each assignment redraws at once, so every animator frame shows up. The value is meant to run
     * from 0 to 1.
     */
    var animationProgress = 0f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * postInvalidate lets this flag be set from a thread other than the UI thread.
     */
    var downloadedMode: Boolean = false
        set(value) {
            field = value
            postInvalidate()
        }

    // Cells are square unless the staggered grid layout is in use
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
                widthMeasureSpec,
                if (MainFragment.getInstance().isStaggeredGridLayoutManager) heightMeasureSpec else widthMeasureSpec
        )
    }

    /**
     * Bounds are adjusted only in staggered mode, because otherwise onMeasure already forces a
     * square.
     */
    override fun getAdjustViewBounds() = super.getAdjustViewBounds() && MainFragment.getInstance().isStaggeredGridLayoutManager

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // The alpha is progress times 100 out of 255. For example, 0.5 gives alpha 50, and at 0
        // the wash is fully transparent.
        canvas.drawColor(ColorUtils.setAlphaComponent(highlightColor, (animationProgress * 100).toInt()))

        if (animationProgress > 0f) {
            // The stroke thickens with progress and reaches the full dimension at 1. Since it is
            // centred on the view's edge, half of it lies outside the rect.
            mBorderPaint.strokeWidth = fixedThickness * animationProgress
            canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, mBorderPaint)
        }

        if (downloadedMode) {
            cornerShadow?.setBounds(0, 0, width, height)
            // With s = 15dp, the icon is an s×s square inset s from the top and right edges,
            // spanning left = width−2s to right = width−s and top = s to bottom = 2s.
            downloadCompleteDrawable?.setBounds(
                    width - dlCompleteDrawableSize * 2,
                    dlCompleteDrawableSize,
                    width - dlCompleteDrawableSize,
                    dlCompleteDrawableSize + dlCompleteDrawableSize
            )

            // The drawing order layers the icon above the circle and the circle above the shadow.
            cornerShadow?.draw(canvas)
            // The centre is at x = width − 12.5dp − 10dp = width − 22.5dp and y = 22.5dp, with
            // radius 12.5dp. This matches the icon's centre, so the icon sits inside the circle.
            canvas.drawCircle(
                    width.toFloat() - dlCompleteCircleSize + dlCompleteCircleSize / 2 - dlCompleteCircleMargin,
                    dlCompleteCircleSize / 2 + dlCompleteCircleMargin,
                    dlCompleteCircleSize / 2,
                    dlCompleteCirclePaint
            )
            downloadCompleteDrawable?.draw(canvas)
        }
    }

    override fun onDetachedFromWindow() {
        EventBus.getDefault().unregister(this)
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    /**
     * The `!!` assertions throw a NullPointerException if a null context, or a null attrs in the
     * other constructors, is passed.
     */
    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs!!)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs!!, defStyleAttr)

    /**
     * MAIN_ORDERED always queues delivery on the main thread, even when the event is posted from
     * it, so the drawable is touched only there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onPreviewRequestEvent(e: PreviewRequestEvent?) {
        if (drawable != null && drawable is Animatable) {
            (drawable as Animatable).stop()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onPreviewPanelClosed(e: PreviewPanelClosedEvent?) {
        if (drawable != null && drawable is Animatable) {
            (drawable as Animatable).start()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
    }
}
