/*
 * Handles taps on the three media filter icons. If the tapped icon is Checkable and unchecked, it
 * is shaken, a "No files found" toast is shown, and the filter stays as it was. Otherwise the
 * tapped icon's format type becomes the adapters manager's filterExtension. The selected state of
 * the three icons is then set so only the tapped one is selected, which keeps them acting like a
 * radio group.
 */
package net.zenlarel.socialdownloader.ui.main

import android.view.View
import android.widget.Checkable
import android.widget.Toast
import net.zenlarel.socialdownloader.ToolKt.Formats
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.ToolKt.Companion.shakeView
import net.zenlarel.socialdownloader.views.FilterImageView

class FilterOnClickListener(private val fragment: MainFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // Checked and selected are separate states: checked gates whether the tap may apply, and
        // selected marks the active filter. A view that isn't Checkable always skips this guard
        // and goes on to the id switch.
        if (v is Checkable && !v.isChecked) {
            shakeView(v)
            Toast.makeText(fragment.context, "No files found", Toast.LENGTH_SHORT).show()
        } else {
            // Any id other than the three filter icons falls through, so nothing is changed.
            when (v.id) {
                R.id.filter_music -> {
                    fragment.adaptersManager.filterExtension = Formats.FormatTypes.audio


                    fragment.requireView().findViewById<FilterImageView>(R.id.filter_picture).isSelected =
                        false
                    fragment.requireView().findViewById<FilterImageView>(R.id.filter_video).isSelected =
                        false
                    fragment.requireView().findViewById<FilterImageView>(R.id.filter_music).isSelected =
                        true
                }
                R.id.filter_picture -> {

                    fragment.adaptersManager.filterExtension = Formats.FormatTypes.image
                    fragment.requireView().findViewById<FilterImageView>(R.id.filter_picture).isSelected =
                        true
                    fragment.requireView().findViewById<FilterImageView>(R.id.filter_video).isSelected =
                        false
                    fragment.requireView().findViewById<FilterImageView>(R.id.filter_music).isSelected =
                        false
                }
                R.id.filter_video -> {

                    fragment.adaptersManager.filterExtension = Formats.FormatTypes.video
                    fragment.requireView().findViewById<FilterImageView>(R.id.filter_picture).isSelected =
                        false
                    fragment.requireView().findViewById<FilterImageView>(R.id.filter_video).isSelected =
                        true
                    fragment.requireView().findViewById<FilterImageView>(R.id.filter_music).isSelected =
                        false
                }
            }
        }
    }
}
