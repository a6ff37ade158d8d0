/*
 * Sizes the downloader panel for each motion state it shows in. It resolves the theme's action bar
 * height and takes the bottom space as the larger of that height and peekHeight plus the ad
 * placeholder's height. It then writes these as the top and bottom margins of the
 * internalDownloaderUI constraint in four constraint sets. The placeholder height is read when the
 * runnable runs, so before layout it may still be zero.
 */
package net.zenlarel.socialdownloader.ui.main

import android.util.TypedValue
import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.views.AdPlaceHolder
import kotlin.math.max

class MarginsRunnable(
    private val root: View,
    private val peekHeight: Int,
    private val fragment: MainFragment
) : Runnable {
    override fun run() {

        val tv = TypedValue()
        // Passing true resolves references, so resourceId names the final dimension resource read
        // on the next line.
        root.context.theme.resolveAttribute(R.attr.actionBarSize, tv, true)
        val actionBarHeight = root.resources.getDimensionPixelSize(tv.resourceId)
        val bottomHeight =
                fragment.requireView().findViewById<AdPlaceHolder>(R.id.placeholder_ad).let {
                    // Example: an action bar of 56 px, a peek of 40 and an ad of 50 give a bottom
                    // of 90. With the ad at height 0, max(56, 40) gives 56.
                    max(
                        actionBarHeight,
                        peekHeight + it.height
                    )
                }

        // A missing layout, constraint set or constraint makes the safe calls skip that state
        // without throwing.
        fragment.requireView().findViewById<MotionLayout>(R.id.motionLayout)
            ?.getConstraintSet(R.id.media_panel_fully_shown)
            ?.getConstraint(R.id.internalDownloaderUI)?.layout?.apply {
                this.bottomMargin = bottomHeight
                this.topMargin = actionBarHeight
            }

        fragment.requireView().findViewById<MotionLayout>(R.id.motionLayout)
            ?.getConstraintSet(R.id.media_panel_shown)
            ?.getConstraint(R.id.internalDownloaderUI)
            ?.layout?.apply {
                this.bottomMargin = bottomHeight
                this.topMargin = actionBarHeight
            }
        fragment.requireView().findViewById<MotionLayout>(R.id.motionLayout)
            ?.getConstraintSet(R.id.focused_bar)
            ?.getConstraint(R.id.internalDownloaderUI)
            ?.layout?.apply {
                this.bottomMargin = bottomHeight
                this.topMargin = actionBarHeight
            }
        fragment.requireView().findViewById<MotionLayout>(R.id.motionLayout)
            ?.getConstraintSet(R.id.start)
            ?.getConstraint(R.id.internalDownloaderUI)
            ?.layout?.apply {
                this.bottomMargin = bottomHeight
                this.topMargin = actionBarHeight
            }

    }
}
