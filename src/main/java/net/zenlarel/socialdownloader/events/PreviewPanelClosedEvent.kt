/*
 * Marks that the preview panel closed; getInstance builds a new instance on each call.
 */
package net.zenlarel.socialdownloader.events

class PreviewPanelClosedEvent private constructor() {

    companion object {
        @JvmStatic
        fun getInstance(): PreviewPanelClosedEvent {
            return PreviewPanelClosedEvent()
        }
    }
}
