/*
 * Rewrites a fetched link from either of the two hosts in HOSTS by replacing regex group 1 of
 * PINTEREST_ORIGINAL with "originals", and stores the result as highResURL. populateOptionData
 * calls getOriginalLink, which turns any exception from the rewrite into null, and then writes
 * nothing. One shared instance is created lazily behind a double-checked lock.
 */
package net.zenlarel.socialdownloader.processors.postprocessors

import net.zenlarel.StaticFields
import net.zenlarel.socialdownloader.ToolKt
import net.zenlarel.socialdownloader.Tools
import net.zenlarel.socialdownloader.data.OptionData

class PintProcessor private constructor() : MediaWebsite {

    private val HOSTS = arrayOf(StaticFields.Hosts.pin1, StaticFields.Hosts.pin2)

    override fun getSupportedHosts(): Array<String> {
        return HOSTS
    }

    override fun populateOptionData(optionData: OptionData) {
        val originalLink = getOriginalLink(optionData.fetchedUrl)
        // highResURL is set only when the rewrite gave a non-null link that differs from
        // fetchedUrl, so an unchanged URL leaves the field as it was.
        if (originalLink != null && optionData.fetchedUrl != originalLink) {
            optionData.highResURL = originalLink
        }
    }

    private fun getOriginalLink(url: String): String? {
        return try {
            Tools.replaceGroup(ToolKt.RegexUtils.PINTEREST_ORIGINAL, url, 1, "originals")
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        @Volatile
        private var cachedInstance: PintProcessor? = null

        val instance: PintProcessor
            get() {
                var checkedCache = cachedInstance
                if (checkedCache == null) {
                    // Reading the cache again inside the lock stops two threads that both saw null
                    // from building two instances.
                    synchronized(this) {
                        checkedCache = cachedInstance
                        if (checkedCache == null) {
                            val instance = PintProcessor()
                            cachedInstance = instance
                            checkedCache = instance
                        }
                    }
                }
                return checkedCache!!
            }
    }
}
