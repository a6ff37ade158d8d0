/*
 * Click listener that calls requestPreview(false) on the given preview layout.
 */
package net.zenlarel.socialdownloader.views

import android.view.View

class PreviousImageClick(private val layout: PreviewLayout, margin: Float) : View.OnClickListener {
    override fun onClick(v: View) {
        layout.requestPreview(false)
    }
}
