package net.zenlarel.socialdownloader.views

import android.view.View

class PreviousImageClick(private val with: PreviewLayout, margin: Float) : View.OnClickListener {
    override fun onClick(v: View) {
        with.requestPreview(false)
    }
}
