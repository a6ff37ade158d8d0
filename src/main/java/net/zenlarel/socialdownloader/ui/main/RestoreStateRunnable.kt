/*
 * Puts saved selections and adapter items back into the fragment. Then, in a runnable posted to
 * the motion layout, it reloads the URL text saved under "urlEditTextValue". Posting defers the
 * reload until the layout's queue reaches it.
 */
package net.zenlarel.socialdownloader.ui.main

import android.os.Bundle
import androidx.constraintlayout.motion.widget.MotionLayout
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.data.OptionData

internal class RestoreStateRunnable(
    private val fragment: MainFragment,
    private val selectionsList: ArrayList<OptionData>?,
    private val optionDataList: ArrayList<OptionData>?,
    private val savedInstanceState: Bundle?
) : Runnable {
    override fun run() {
        // A null or empty saved list leaves the current selections as they are instead of clearing
        // them.
        if (selectionsList != null && !selectionsList.isEmpty()) {
            fragment.selections.clear()
            fragment.selections.addAll(selectionsList)
        }
        if (optionDataList != null && !optionDataList.isEmpty()) {
            for (optionData: OptionData in optionDataList)
                fragment.adaptersManager.addAnItem(optionData)
        }
        fragment.requireView().findViewById<MotionLayout>(R.id.motionLayout).post(object :
            Runnable {
            override fun run() {
                val urlEditTextValue = savedInstanceState?.getString("urlEditTextValue")
                // A missing bundle or an empty saved value skips loading entirely.
                if (!urlEditTextValue.isNullOrEmpty())
                    fragment.loadUrl(urlEditTextValue)
            }

        })
    }

}
