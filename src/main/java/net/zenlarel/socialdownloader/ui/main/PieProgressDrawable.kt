/*
 * Draws a filled pie wedge whose sweep follows the drawable's level, in a single settable color,
 * filling its bounds.
 */
package net.zenlarel.socialdownloader.ui.main

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class PieProgressDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val oval = RectF()

    fun setColor(color: Int) {
        paint.color = color
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        oval.set(bounds)
        // The level is read as a percentage: starting at 12 o'clock (-90°), level 25 sweeps 90°
        // clockwise and level 100 a full circle.
        canvas.drawArc(oval, -90f, level * 360f / 100, true, paint)
    }

    /**
     * Returning true tells the Drawable framework that the level change altered the appearance and
     * the drawable was invalidated.
     */
    override fun onLevelChange(level: Int): Boolean {
        invalidateSelf()
        return true
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
