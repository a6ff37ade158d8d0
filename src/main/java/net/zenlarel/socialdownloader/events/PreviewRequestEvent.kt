/*
 * Carries one OptionData to preview; the constructor is private, so callers in both languages
 * build it through getInstance.
 */
package net.zenlarel.socialdownloader.events

import net.zenlarel.socialdownloader.data.OptionData

class PreviewRequestEvent private constructor(val transportedOptionData: OptionData) {

    companion object {
        @JvmStatic
        fun getInstance(optionData: OptionData): PreviewRequestEvent {
            return PreviewRequestEvent(optionData)
        }
    }
}
