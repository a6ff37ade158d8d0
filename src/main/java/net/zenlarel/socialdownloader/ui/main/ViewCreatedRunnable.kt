/*
 * Finishes setting up the main fragment's views when run. It positions the ad placeholder and
 * clears the URL field. It wires handlers for the scrim, the media filters, the selection text,
 * clear-selection, the trailing icon, the random-link button and the download mask. It then
 * refreshes the adapters' extensions and the download panel status. Every lookup goes through
 * requireView, so it must run while the fragment has a view.
 */
package net.zenlarel.socialdownloader.ui.main

import android.view.View
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.textview.MaterialTextView
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.ToolKt.TestingUtils
import net.zenlarel.socialdownloader.views.AdPlaceHolder
import net.zenlarel.socialdownloader.views.CircularImageView
import net.zenlarel.socialdownloader.views.FilterImageView
import net.zenlarel.socialdownloader.views.ScrimView
import net.zenlarel.socialdownloader.views.URLText

/**
 * fragment is public so SelectionLogLongClickListener can reach the selections through this
 * runnable.
 */
internal class ViewCreatedRunnable internal constructor(
    val fragment: MainFragment,
    private val root: View,
    private val peekHeight: Int
) : Runnable {

    override fun run() {
        val adPlaceHolder = fragment.requireView().findViewById<AdPlaceHolder>(R.id.placeholder_ad)
        // Margins are applied in a runnable posted to the placeholder, so they run on a later pass
        // of its queue. A missing placeholder skips this step.
        adPlaceHolder?.post(MarginsRunnable(root, peekHeight, fragment))
        val editTextView = fragment.requireView().findViewById<URLText>(R.id.text_url)
        editTextView.setText(null)
        editTextView.setOnLongClickListener(TextLongClickListener(fragment))
        fragment.requireView().findViewById<ScrimView>(R.id.scrim).setOnClickListener(
            TextBackClickListener(fragment)
        )

        // The picture, video and music filters all share the fragment's single filter listener.
        fragment.requireView().findViewById<FilterImageView>(R.id.filter_picture).setOnClickListener(
            fragment.filterOnClickListener
        )
        fragment.requireView().findViewById<FilterImageView>(R.id.filter_video).setOnClickListener(
            fragment.filterOnClickListener
        )
        fragment.requireView().findViewById<FilterImageView>(R.id.filter_music).setOnClickListener(
            fragment.filterOnClickListener
        )

        fragment.requireView().findViewById<View>(R.id.selected_text).setOnLongClickListener(
            SelectionLogLongClickListener(this)
        )
        fragment.requireView().findViewById<MaterialTextView>(R.id.clear_selection).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    fragment.resetSelection()
                }

            }
        )
        fragment.requireView().findViewById<CircularImageView>(R.id.trailingIcon).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // An alpha of exactly 1 serves as the enabled check, so a dimmed icon ignores
                    // taps.
                    if (v.alpha == 1f) {
                        val editTextView = fragment.requireView().findViewById<URLText>(R.id.text_url)
                        editTextView.setText(null)
                    }
                }

            }
        )
        fragment.requireView().findViewById<AppCompatButton>(R.id.lucky).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Uses the same alpha check: a dimmed button does nothing. Otherwise a random
                    // link from TestingUtils fills the field and the normal download path runs, as
                    // if the link had been typed.
                    if (v.alpha != 1f) return
                    fragment.requireView().findViewById<URLText>(R.id.text_url).setText(TestingUtils.random())
                    fragment.proceedWithDownload()
                }

            }
        )
        // The ?. call skips wiring when download_mask is absent from the layout.
        fragment.requireView().findViewById<View>(R.id.download_mask)?.setOnClickListener(fragment.downloadSelectionClickListener)
        // These refreshes run after every listener above has been attached.
        fragment.adaptersManager.updateExtensions()
        fragment.updateDownloadPanelStatus()
    }

}
