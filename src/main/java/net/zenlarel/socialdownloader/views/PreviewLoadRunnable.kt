/*
 * When run with non-null data, loads the item's media URL (high-resolution when present) into the
 * layout's preview panel; it does nothing if the panel isn't found.
 */
package net.zenlarel.socialdownloader.views

import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.data.OptionData

class PreviewLoadRunnable(private val layout: PreviewLayout, private val data: OptionData?) : Runnable {
    override fun run() {
        data ?: return
        layout.findViewById<InteractivePreviewPanel>(R.id.previewPanel)?.loadUrl(data.mediaUrl)
    }
}
