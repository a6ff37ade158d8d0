/*
 * When run, hands the OptionData carried by the event to the layout's loadPreview.
 */
package net.zenlarel.socialdownloader.views

import net.zenlarel.socialdownloader.events.PreviewRequestEvent

class PreviewRequestRunnable(private val layout: PreviewLayout, private val event: PreviewRequestEvent) : Runnable {
    override fun run() {
        layout.loadPreview(event.transportedOptionData)
    }
}
