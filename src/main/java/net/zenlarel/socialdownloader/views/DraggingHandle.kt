/*
 * Image view with no added behaviour; its constructors only forward to AppCompatImageView, for XML
 * inflation or code.
 */
package net.zenlarel.socialdownloader.views

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class DraggingHandle : AppCompatImageView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
