/*
 * Finds video numbers in a page body, fetches each video page in the background, and posts an
 * event for every playable link found there. The shared instance's process method is the entry
 * point. Each number is handled on its own, so a failed fetch drops only that video.
 */
package net.zenlarel.socialdownloader.processors

import net.zenlarel.StaticFields
import net.zenlarel.socialdownloader.ToolKt.AsyncUtils
import net.zenlarel.socialdownloader.ToolKt.Companion.blackList
import net.zenlarel.socialdownloader.ToolKt.Formats
import net.zenlarel.socialdownloader.ToolKt.RegexUtils
import net.zenlarel.socialdownloader.data.OptionData
import net.zenlarel.socialdownloader.events.MediaFetchedEvent
import org.apache.commons.lang.StringEscapeUtils
import org.greenrobot.eventbus.EventBus
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.unbescape.html.HtmlEscape

class FBVideoProcessor private constructor() {

    /**
     * Matches ".com", a path of word characters and forward or back slashes, then "videos" and
     * slashes. For "facebook.com/page/videos/12345", group 2 is "12345", and JSON-escaped "\/"
     * separators match too.
     */
    private val videoId = RegexUtils.Instance("\\.com((?:\\w|\\\\|\\/)*)videos(?:\\\\|\\/)+(\\d*)")

    fun process(body: String) {
        AsyncUtils.fetchAsyncIO {

            // Group 2 is the video's number, appended to the host to form the page address.
            videoId.getAll(body, 2).forEach {
                try {
                    val url = StaticFields.Hosts.fb_video + it

                    val source = StringEscapeUtils.unescapeHtml(
                        HtmlEscape.unescapeHtml(
                            Jsoup.connect(url)
                                .ignoreContentType(true).maxBodySize(0).ignoreHttpErrors(false).method(Connection.Method.GET).execute().body()
                        )
                            .replace("\\/", "/", false)
                            .replace("\\u0026", "&", false)
                    )

                    RegexUtils.ANY_LINK_MATCHER_V2.getAll(source, 0).forEach { output ->
                        if (!blackList.any { output.contains(it) }) {
                            // A link is posted only if it holds no blacklisted text, has a
                            // recognized video format and its OptionData is not destroyed.
                            if (Formats.containsRecognizedVideoFormat(output)) {
                                val optionData = OptionData(url, output)
                                if (!optionData.isDestroyed) {
                                    EventBus.getDefault().post(MediaFetchedEvent.getInstance(optionData))
                                }
                            }
                        }
                    }
                } catch (ignored: Exception) {
                }
            }
        }
    }

    companion object {
        /**
         * The volatile field makes a finished instance visible to other threads, and the second
         * check inside the lock stops a second instance being built.
         */
        @Volatile
        private var instance: FBVideoProcessor? = null

        fun getInstance(): FBVideoProcessor {
            return instance ?: synchronized(this) {
                instance ?: initialize().also { instance = it }
            }
        }

        private fun initialize(): FBVideoProcessor {
            return FBVideoProcessor()
        }
    }
}
