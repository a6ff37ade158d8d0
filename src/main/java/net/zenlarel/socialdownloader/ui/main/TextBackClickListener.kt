/*
 * Forwards any click on the attached view to the URL text field's onBackPressed.
 */
package net.zenlarel.socialdownloader.ui.main

import android.view.View
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.views.URLText

class TextBackClickListener(private val fragment: MainFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.requireView().findViewById<URLText>(R.id.text_url).onBackPressed()
    }
}
