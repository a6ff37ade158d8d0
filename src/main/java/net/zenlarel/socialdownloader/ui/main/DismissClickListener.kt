/*
 * Stateless shared dialog listener that dismisses the dialog, whichever button was pressed.
 */
package net.zenlarel.socialdownloader.ui.main

import android.content.DialogInterface

object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
