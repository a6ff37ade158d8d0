/*
 * A TextInputLayout subclass that adds no behavior; its three constructors forward to the matching
 * superclass ones, including the two used when inflating from XML.
 */
package net.zenlarel.socialdownloader.views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout

class RoundedTextInputLayout : TextInputLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
