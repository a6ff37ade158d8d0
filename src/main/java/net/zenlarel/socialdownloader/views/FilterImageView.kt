/*
 * Adds a small numeric badge to a checkable image: a positive count set through setCount is drawn
 * in the accent color at the top-right corner after the image itself.
 */
package net.zenlarel.socialdownloader.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.ToolKt

class FilterImageView : PlainCheckableImageView {

    private var count = 0
    /**
     * This property initializer runs after the superclass constructor, so context is already
     * available here.
     */
    private val countPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorAccent)
        textSize = ToolKt.getDp(10f)
        textAlign = Paint.Align.RIGHT
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setCount(count: Int) {
        this.count = count
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A count of zero or below draws no badge.
        if (count > 0) {
            // Right alignment at x = width pins the digits' right edge to the view's right edge;
            // baseline y = textSize puts the text just below the top.
            canvas.drawText(count.toString(), width.toFloat(), countPaint.textSize, countPaint)
        }
    }
}
