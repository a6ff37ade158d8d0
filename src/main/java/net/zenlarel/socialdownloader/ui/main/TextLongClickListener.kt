/*
 * Long-press handler for the URL field. It returns true only when it has filled an empty field and
 * started the download. Otherwise it returns false, which leaves the press to the view's default
 * handling.
 */
package net.zenlarel.socialdownloader.ui.main

import android.text.TextUtils
import android.view.View
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.views.URLText

class TextLongClickListener(private val fragment: MainFragment) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        val urlText = fragment.requireView().findViewById<URLText>(R.id.text_url)
        // An empty field gets a sample profile URL and starts downloading right away
        if (TextUtils.isEmpty(urlText.text)) {
            fragment.requireView().findViewById<URLText>(R.id.text_url)
                .setText("https://www.instagram.com/example_account/")
            fragment.proceedWithDownload()
            return true
        }
        return false
    }
}
