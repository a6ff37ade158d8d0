/*
 * Turns a thumbnail link from the host in HOSTS into the link of the full file, and stores it in
 * highResURL when it differs from fetchedUrl. A link without "thumb/" comes back unchanged, so
 * nothing is written for it. An exception during the string work yields null and also writes
 * nothing. The single instance is built lazily behind a double-checked lock.
 */
package net.zenlarel.socialdownloader.processors.postprocessors

import net.zenlarel.StaticFields
import net.zenlarel.socialdownloader.data.OptionData

class WikiCommons private constructor() : MediaWebsite {

    private val HOSTS = arrayOf(StaticFields.Hosts.wikiCommons)

    override fun getSupportedHosts(): Array<String> {
        return HOSTS
    }

    override fun populateOptionData(optionData: OptionData) {
        val originalLink = getOriginalLink(optionData.fetchedUrl)
        if (originalLink != null && optionData.fetchedUrl != originalLink) {
            optionData.highResURL = originalLink
        }
    }

    private fun getOriginalLink(url: String): String? {
        return try {
            // For example, ".../thumb/a/ab/File.jpg/320px-File.jpg" becomes ".../a/ab/File.jpg"
            // once "thumb/" and the last path segment are removed. A link with no "thumb/" is
            // already the full-size file and is kept as it is.
            if (!url.contains("thumb/")) return url
            val urlWithfile = url.replace("thumb/", "")
            // removePart is cut from the original url, starting at its last "/" (e.g.
            // "/320px-File.jpg"). replace then removes every occurrence of it from the thumb-free
            // string, not only the trailing one.
            val removePart = url.substring(url.lastIndexOf("/"), url.length)
            urlWithfile.replace(removePart, "")
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        @Volatile
        private var cachedInstance: WikiCommons? = null

        val instance: WikiCommons
            get() {
                var checkedCache = cachedInstance
                if (checkedCache == null) {
                    synchronized(this) {
                        checkedCache = cachedInstance
                        if (checkedCache == null) {
                            val instance = WikiCommons()
                            cachedInstance = instance
                            checkedCache = instance
                        }
                    }
                }
                return checkedCache!!
            }
    }
}
