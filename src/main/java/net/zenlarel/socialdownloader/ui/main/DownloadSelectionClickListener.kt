/*
 * Gates the download button. While a download runs, it shakes the status icon and shows a wait
 * toast. With nothing selected, it shakes the download button. Otherwise it hands off to the
 * fragment's preDownload.
 */
package net.zenlarel.socialdownloader.ui.main

import android.view.View
import android.widget.Toast
import com.google.android.material.textview.MaterialTextView
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.ToolKt.Companion.shakeView
import net.zenlarel.socialdownloader.views.LoadingImageView

class DownloadSelectionClickListener(private val fragment: MainFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        if (fragment.isDownloading) {
            shakeView(fragment.requireView().findViewById<LoadingImageView>(R.id.downloading_icon_status))
            Toast.makeText(fragment.context, "Please wait until current download completes", Toast.LENGTH_LONG).show()
        } else if (fragment.selections.isNullOrEmpty()) {
            shakeView(fragment.requireView().findViewById<MaterialTextView>(R.id.download_all_button))

        } else {
            fragment.preDownload()

        }
    }


}
