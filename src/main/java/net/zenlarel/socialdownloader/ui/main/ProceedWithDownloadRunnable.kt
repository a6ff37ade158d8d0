package net.zenlarel.socialdownloader.ui.main

import android.text.TextUtils
import android.webkit.URLUtil
import net.zenlarel.FireBaseUtils
import net.zenlarel.socialdownloader.ToolKt.FetchingHelper
import net.zenlarel.socialdownloader.Patterns
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.views.URLText
import java.net.URLEncoder

internal class ProceedWithDownloadRunnable(
    private val urlText: URLText,
    private val fragment: MainFragment
) : Runnable {
    override fun run() {
        try {
            var text: CharSequence? = urlText.text
            var search: String? = null
            if (text == null) {
                text = fragment.whiteSpace.replace(
                    "".trim(),
                    ""
                )
            }
            var str = text.toString()
            // Empty input shakes the field with a prompt and returns without reporting or
            // fetching.
            if (TextUtils.isEmpty(str)) {
                fragment.shakeTextField(fragment.getString(R.string.enter_a_link))
                return
            }
            if (Patterns.WEB_URL_Pattern.matcher(str).matches() || URLUtil.isValidUrl(str)) {
                if (!str.startsWith("http")) {
                    str = "http://$str"
                }
            } else {
                // Not a link: turn the input into an image search query
                search = str
                // Example: "red cars" is URL-encoded to red+cars, giving a search URL with
                // q=red+cars.
                str =
                    String.format("https://www.google.com/search?q=%s&tbm=isch", URLEncoder.encode(str, "UTF-8"))
                urlText.setText(str)
            }
            if (search != null && search.isNotEmpty()) {
                FireBaseUtils.reportSearch(search)
            } else {
                FireBaseUtils.reportLink(str)
            }
            FetchingHelper.proceedWithDownload(urlText.context, str)
        } catch (e: Throwable) {
            throw rethrow(e)
        }
    }

    /**
     * Throws the caught Throwable itself, so the original exception propagates unchanged; the
     * throw at the call site only gives the expression its type.
     */
    private fun rethrow(th: Throwable): RuntimeException {
        throw th
    }
}
