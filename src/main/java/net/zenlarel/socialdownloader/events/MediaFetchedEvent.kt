package net.zenlarel.socialdownloader.events

import net.zenlarel.socialdownloader.data.OptionData

/**
 * One shared event object; every post reuses it with new data.
 */
class MediaFetchedEvent private constructor() {

    companion object {
        @Volatile
        private var instance: MediaFetchedEvent? = null

        @JvmStatic
        fun getInstance(optionData: OptionData): MediaFetchedEvent {
            val inst = instance
                ?: synchronized(this) {
                instance
                    ?: initialize()
                        .also { instance = it }
            }
            // Overwritten on every call, so a subscriber that reads it later sees the most recent
            // option, not the one posted with it.
            inst.transportedOptionData = optionData
            return inst
        }

        private fun initialize(): MediaFetchedEvent {
            return MediaFetchedEvent()
        }
    }

    var transportedOptionData: OptionData? = null
}
