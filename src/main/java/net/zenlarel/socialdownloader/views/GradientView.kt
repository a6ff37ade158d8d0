/*
 * Draws a background-colored rounded rectangle over a divider-colored band along the top edge. The
 * whole canvas is first filled with the divider color, then the shape is drawn shifted down by the
 * thick-divider dimension. The divider color therefore stays visible in the top strip and around
 * the top rounded corners. The corner radius comes from the application object, so construction
 * throws a ClassCastException unless the application context is a DefaultApplication. Each
 * constructor repeats the same setup because every val must be assigned in each of them.
 */
package net.zenlarel.socialdownloader.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import net.zenlarel.socialdownloader.DefaultApplication
import net.zenlarel.socialdownloader.R

class GradientView: View {

    /**
     * Used as both the horizontal and vertical corner radius.
     */
    private val radius: Float
    private val borderThickness: Float
    private val dividerColor: Int
    /**
     * Created once, anti-aliased and set to the background color, so onDraw allocates nothing.
     */
    private val paint: Paint

    constructor(context: Context?) : super(context) {
        this.radius = (this.context.applicationContext as DefaultApplication).preferredCornerRadius.toFloat()
        this.borderThickness = this.context.resources.getDimension(R.dimen.thick_divider)
        this.dividerColor = ContextCompat.getColor(this.context, R.color.divider)
        this.paint = Paint(Paint.ANTI_ALIAS_FLAG)
        this.paint.color = ContextCompat.getColor(this.context, R.color.bg)
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        this.radius = (this.context.applicationContext as DefaultApplication).preferredCornerRadius.toFloat()
        this.borderThickness = this.context.resources.getDimension(R.dimen.thick_divider)
        this.dividerColor = ContextCompat.getColor(this.context, R.color.divider)
        this.paint = Paint(Paint.ANTI_ALIAS_FLAG)
        this.paint.color = ContextCompat.getColor(this.context, R.color.bg)
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        this.radius = (this.context.applicationContext as DefaultApplication).preferredCornerRadius.toFloat()
        this.borderThickness = this.context.resources.getDimension(R.dimen.thick_divider)
        this.dividerColor = ContextCompat.getColor(this.context, R.color.divider)
        this.paint = Paint(Paint.ANTI_ALIAS_FLAG)
        this.paint.color = ContextCompat.getColor(this.context, R.color.bg)
    }

    /**
     * Never assigned, and makeRadGrad is never called.
     */
    private var bitmap: Bitmap? = null

    /**
     * Builds a bitmap of the view's current size holding a rounded rectangle filled with a
     * three-color gradient running diagonally from the top-left to the bottom-right. The bottom
     * borderThickness pixels are left transparent. With null positions the colors are spaced
     * evenly, and CLAMP repeats the end colors past the gradient line. Width and height must be
     * above zero, or Bitmap.createBitmap throws IllegalArgumentException.
     */
    private fun makeRadGrad(): Bitmap {
        val rainbow: Shader = LinearGradient(0f, 0f, width.toFloat(), height.toFloat(),
                intArrayOf(
                        ContextCompat.getColor(context, R.color.bg_gradient_first_color),
                        ContextCompat.getColor(context, R.color.bg_gradient_second_color),
                        ContextCompat.getColor(context, R.color.bg_gradient_third_color)
                ), null, Shader.TileMode.CLAMP);
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.isDither = true
        paint.shader = rainbow
        val bitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap!!)
        canvas.drawRoundRect(0f, 0f, width.toFloat(),
                height.toFloat() - borderThickness, this.radius, this.radius, paint)
        return bitmap
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(this.dividerColor)
        // With height 100 and border 4, the divider shows in rows 0 to 4. The fill spans rows 4 to
        // 104 and is clipped at 100, so its bottom edge falls outside the view.
        canvas.translate(0f, borderThickness)
        canvas.drawRoundRect(0f, 0f, width.toFloat(),
                height.toFloat(), this.radius, this.radius, this.paint)
    }
}
