package net.zenlarel.socialdownloader.events

import net.zenlarel.socialdownloader.data.OptionData

/**
 * A new event object for each post, so a subscriber reads the option posted with it.
 */
class MediaFetchedEvent private constructor() {

    companion object {
        @JvmStatic
        fun getInstance(optionData: OptionData): MediaFetchedEvent {
            val inst = initialize()
            inst.transportedOptionData = optionData
            return inst
        }

        private fun initialize(): MediaFetchedEvent {
            return MediaFetchedEvent()
        }
    }

    var transportedOptionData: OptionData? = null
}
