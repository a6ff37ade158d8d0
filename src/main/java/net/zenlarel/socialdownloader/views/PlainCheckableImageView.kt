/*
 * Adds checked state to an image view. setChecked records the state, refreshes the drawable state
 * so selectors can show state_checked, and notifies one optional listener. toggle goes through the
 * same path.
 */
package net.zenlarel.socialdownloader.views

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView

open class PlainCheckableImageView : AppCompatImageView, Checkable {

    interface OnCheckedChangeListener {
        fun onCheckedChanged(checked: Boolean)
    }

    private var checked = false
    private var onCheckedChangeListener: OnCheckedChangeListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        onCheckedChangeListener = listener
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Asks for one extra slot so that merging state_checked fits in the returned array.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (checked) {
            mergeDrawableStates(drawableState, intArrayOf(android.R.attr.state_checked))
        }
        return drawableState
    }

    override fun isChecked() = checked

    override fun setChecked(checked: Boolean) {
        // Repeating the current value returns early, so the listener fires only on a real change.
        if (this.checked == checked) return
        this.checked = checked
        // Triggers onCreateDrawableState again, which now adds or drops state_checked.
        refreshDrawableState()
        onCheckedChangeListener?.onCheckedChanged(checked)
    }

    override fun toggle() {
        // Assigning isChecked calls setChecked, so toggling also refreshes state and notifies the
        // listener.
        isChecked = !checked
    }
}
