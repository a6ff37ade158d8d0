package net.zenlarel.socialdownloader.views

import android.view.View

class NextImageClick(private val with: PreviewLayout, margin: Float) : View.OnClickListener {
    override fun onClick(v: View) {
        with.requestPreview(true)
    }
}
