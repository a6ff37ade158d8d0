/*
 * Shows a circular icon that switches between a static save image and a looping spinner, tinted by
 * an active flag. setLoading swaps the drawable, queues the spinner's start or stop, and then
 * calls setActiveInactive with the same value. Loading therefore always makes the view active, and
 * deactivation is refused while loading.
 */
package net.zenlarel.socialdownloader.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.ui.main.LoopingAVDWrapper

@Suppress("unused")
class LoadingImageView : CircularImageView {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    /**
     * Starts true so that setLoading(false) from onFinishInflate passes the equality check and
     * installs the static image.
     */
    private var isCurrentlyLoading = true
    private var isActive = false
    private val staticImage: Drawable? =
        ContextCompat.getDrawable(context, R.drawable.ic_outline_save_alt_24)
    private val spinner = LoopingAVDWrapper(context, R.drawable.ios_spinner)

    override fun onFinishInflate() {
        super.onFinishInflate()
        setLoading(false)
    }

    fun setActiveInactive(active: Boolean) {
        // setLoading(false) clears isCurrentlyLoading before calling this method, so the switch
        // from loading to inactive goes through.
        if (!active && isCurrentlyLoading) return
        if (isActive == active) return
        isActive = active
        // Passing false replaces the image's drawable state instead of merging it with the current
        // state.
        this.setImageState(intArrayOf(
            if (active) android.R.attr.state_active else android.R.attr.state_empty
        ), false)
        ImageViewCompat.setImageTintList(
            this,
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    context,
                    if (active) R.color.bg else R.color.active_icons
                )
            )
        )
    }

    fun setLoading(loading: Boolean) {
        if (isCurrentlyLoading == loading) return
        isCurrentlyLoading = loading
        setImageDrawable(
            if (loading) spinner.drawable
            else staticImage
        )

        // The Runnable captures this call's loading value and runs later on the view's queue.
        post(object : Runnable {
            override fun run() {
                if (loading) spinner.start()
                else spinner.stop()
            }
        })
        setActiveInactive(loading)
    }
}
