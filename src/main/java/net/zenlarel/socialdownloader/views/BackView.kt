/*
 * Shows a back-arrow image that takes an equal-weight slot in a LinearLayout. When tapped, it
 * posts a GoBack request from WebViewRemoteEvents to the default EventBus so the web view screen
 * can step back. Each of the three constructors runs the same setup: icon, layout params, tooltip
 * and click listener. The view only posts events and subscribes to none, so there is nothing to
 * register or unregister on the bus.
 */
package net.zenlarel.socialdownloader.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.appcompat.widget.TooltipCompat
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.events.WebViewRemoteEvents
import org.greenrobot.eventbus.EventBus

class BackView: CircularImageView {

    constructor(context: Context?): super(context) {
        setImageResource(R.drawable.ic_back)

        // MATCH_PARENT with weight 1 lets several such buttons in one LinearLayout share its space
        // equally.
        val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        params.weight = 1f
        layoutParams = params

        // TooltipCompat shows this fixed English label on long press or hover.
        TooltipCompat.setTooltipText(this, "Go back")

        // The click only posts the event; whether anything goes back depends on a subscriber for
        // GoBack being registered on the default bus.
        setOnClickListener {
            // Ask the web view screen to go back
            EventBus.getDefault()
                    .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.GoBack))
        }
    }

    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs) {
        setImageResource(R.drawable.ic_back)

        val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        params.weight = 1f
        layoutParams = params

        TooltipCompat.setTooltipText(this, "Go back")

        setOnClickListener {
            // Ask the web view screen to go back
            EventBus.getDefault()
                    .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.GoBack))
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle) {
        setImageResource(R.drawable.ic_back)

        val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        params.weight = 1f
        layoutParams = params

        TooltipCompat.setTooltipText(this, "Go back")

        setOnClickListener {
            // Ask the web view screen to go back
            EventBus.getDefault()
                    .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.GoBack))
        }
    }

}
