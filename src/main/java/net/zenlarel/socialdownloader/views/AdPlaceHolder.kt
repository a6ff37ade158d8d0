/*
 * Builds a banner-ad container that wraps its height to its content, draws a colored, elevated
 * background, adds a centered smart-banner AdView and places a muted attribution text behind it.
 * All setup happens in onFinishInflate, so it runs only when the view is inflated from a layout.
 * The height reset and the text overlay are posted to the message queue and run later. The AdView
 * is added at once, and its listener and first request are set up in its own posted callback.
 */
package net.zenlarel.socialdownloader.views

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.textview.MaterialTextView
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.Tools
import net.zenlarel.socialdownloader.ToolKt

/**
 * Needs API 21 because it sets elevation and outlineProvider, which exist only from that level.
 */
@RequiresApi(21)
class AdPlaceHolder: FrameLayout {

    /**
     * Each constructor forces the context with !!, so passing null throws a NullPointerException
     * before the FrameLayout is built.
     */
    constructor(context: Context?): super(context!!)
    constructor(context: Context?, attrs: AttributeSet?): super(context!!, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttrs: Int): super(context!!, attrs, defStyleAttrs)

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Posted so it runs once the view is attached and has layoutParams; any fixed or
        // match-parent height from the layout is replaced by WRAP_CONTENT so the container sizes
        // to the ad.
        post(object: Runnable {
            override fun run() {
                if (layoutParams.height != LayoutParams.WRAP_CONTENT) {
                    layoutParams.height = LayoutParams.WRAP_CONTENT
                    postInvalidate()                    // Invalidate just to make sure all is done
                }
            }
        })

        background = ColorDrawable(ContextCompat.getColor(context, R.color.lg))
        elevation = ToolKt.getDp(10F)
        // With no outline provider the view has no outline, so the elevation above casts no
        // shadow.
        outlineProvider = null          // Gotta override Android's own bullshit

        // AdView inflation
        try {
            // Everything from creating the AdView to scheduling its load sits in one try; an
            // exception there is dropped, and the background and text overlay are still set up.
            val ad = AdView(context)
            ad.id = R.id.ad
            ad.adSize = AdSize.SMART_BANNER
            // Picks the first unit ID when the ad's parent is a view with id cut_card, and the
            // second in every other case.
            ad.adUnitId = if (ad.parent is View && (ad.parent as View).id == R.id.cut_card)
                "ca-app-pub-0000000000000000/0000000001" else
                    "ca-app-pub-0000000000000000/0000000002"

            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.CENTER

            // Centered WRAP_CONTENT params keep the banner at its own size in the middle of the
            // container; bringToFront moves it to the end of the child list.
            addView(ad, params)
            ad.bringToFront()

            // The listener is attached and the first request is made in a posted callback, after
            // the ad has been added to the container.
            ad.post { ->
                ad.adListener = object: AdListener() {
                    override fun onAdLoaded() {}
                    override fun onAdOpened() {}
                    override fun onAdClosed() {}
                    override fun onAdClicked() {}

                    // A failed load is retried at once with a fresh request only while
                    // Tools.isConnected returns true; each new failure runs this check again, so
                    // retries go on until a load succeeds or the check fails.
                    override fun onAdFailedToLoad(errorCode: Int) {
                        if (Tools.isConnected(context))
                            ad.loadAd(AdRequest.Builder().build())
                    }

                    override fun onAdLeftApplication() {}
                }

                ad.loadAd(AdRequest.Builder().build())
            }
        } catch (e: Exception) {}

        // Ad text overlay. onFinishInflate should be invoked only once, safe.
        post {
            val textView = MaterialTextView(context)

            val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            textView.layoutParams = params
            textView.typeface = ResourcesCompat.getFont(context, R.font.montserrat_bold)
            textView.text = resources.getText(R.string.ad_attribution)
            TextViewCompat.setTextAppearance(textView, R.style.MutedBoldText)
            textView.gravity = Gravity.CENTER

            // All four margins get the same value, read once from activity_horizontal_margin and
            // copied down the chain; params is already set on textView, so the change still
            // applies.
            params.topMargin = resources.getDimensionPixelOffset(R.dimen.activity_horizontal_margin)
            params.rightMargin = params.topMargin
            params.leftMargin = params.rightMargin
            params.bottomMargin = params.leftMargin

            // Index 0 puts the text first in drawing order, so the ad draws over it and the text
            // shows only where the ad leaves space.
            addView(textView, 0)
        }
    }

}
