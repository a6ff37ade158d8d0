/*
 * Keeps the sort menu's ascending/descending label in step with the checkable sort-order icon.
 */
package net.zenlarel.socialdownloader.ui.main

import android.widget.TextView
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.views.MenuShower
import net.zenlarel.socialdownloader.views.PlainCheckableImageView

internal class SortOrderCheckedChangeListener internal constructor(private val menuShower: MenuShower) :
    PlainCheckableImageView.OnCheckedChangeListener {
    override fun onCheckedChanged(checked: Boolean) {

        val textView =
            menuShower.menuView.findViewById<TextView>(R.id.sort_ascending_descending)
        // Unchecked shows change_to_ascending and checked shows change_to_descending. If the menu
        // view lacks the text view, the ?. call skips the update.
        textView?.setText(
            textView.context.getText(
                if (!checked) R.string.change_to_ascending else R.string.change_to_descending
            )

        )
    }
}
