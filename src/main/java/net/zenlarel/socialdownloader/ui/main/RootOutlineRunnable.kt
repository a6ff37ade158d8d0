/*
 * Clips the root view to a rounded rectangle whose radius is the application's
 * preferredCornerRadius.
 */
package net.zenlarel.socialdownloader.ui.main

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import net.zenlarel.socialdownloader.DefaultApplication

class RootOutlineRunnable(private val root: View): Runnable {
    override fun run() {

        root.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(
                view: View,
                outline: Outline
            ) {
                // Size and radius are read on each outline request, so the clip follows later
                // resizes. The cast requires the application object to be a DefaultApplication.
                outline.setRoundRect(
                    0, 0, root.width,
                    root.height, (root.context?.applicationContext as DefaultApplication).preferredCornerRadius
                )
            }
        }
        root.clipToOutline = true
    }
}
