/*
 * Hosts MainFragment, shows an interstitial ad on request, adds a hidden preview overlay, and
 * passes shared plain text to the fragment as a URL. To show an ad, call prepareAd to load it and
 * then scheduleAd to display it. If the ad has not finished loading, showPendingAd makes the
 * listener show it as soon as onAdLoaded fires. While an ad is on screen, adShown is true and back
 * presses do nothing. Otherwise, back first closes a fully visible preview, then offers the press
 * to the fragment, then falls through to the default behavior.
 */
package net.zenlarel.socialdownloader

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

import net.zenlarel.socialdownloader.ui.main.MainFragment
import net.zenlarel.socialdownloader.ui.main.SingleFragmentActivity
import net.zenlarel.socialdownloader.views.PreviewLayout

class MainActivity : SingleFragmentActivity() {
    override fun createFragment(): Fragment {
        return MainFragment.getInstance()
    }

    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Set when a show was requested before loading finished, and cleared once the ad is shown or
     * closed.
     */
    var showPendingAd = false

    @JvmField
    var adShown = false
    /**
     * Skips loading when there is no connection, or before onCreate has created the ad.
     */
    fun prepareAd() {
        if (Tools.isConnected(this) && mInterstitialAd != null)
            mInterstitialAd!!.loadAd(AdRequest.Builder().build())
    }

    /**
     * Removing the callback first means repeated calls produce a single showAd, run 200 ms after
     * the last call.
     */
    fun scheduleAd() {
        Tools.UI_THREAD.removeCallbacks(adScheduler)
        Tools.UI_THREAD.postDelayed(adScheduler, 200)
    }

    private val adScheduler: Runnable =
        Runnable { showAd() }

    /**
     * Does nothing if called before onCreate has created the ad.
     */
    private fun showAd() {
        if (mInterstitialAd != null) {
            if (mInterstitialAd!!.isLoaded) {
                mInterstitialAd!!.show()
                adShown = true
            } else {
                showPendingAd = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = findViewById<ViewGroup>(android.R.id.content)

        val ad = InterstitialAd(this)
        mInterstitialAd = ad
        ad.adUnitId =  "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        ad.adListener = object :
            AdListener() {
            override fun onAdLoaded() {
                if (showPendingAd) {
                    ad.show()
                    adShown = true
                    showPendingAd = false
                }
            }

            override fun onAdOpened() {}

            override fun onAdClicked() {}

            override fun onAdLeftApplication() {}

            // Resetting both flags lets back presses work again and stops a leftover pending
            // request from showing the next loaded ad.
            override fun onAdClosed() {
                adShown = false
                showPendingAd = false
            }

            override fun onAdFailedToLoad(errorCode: Int) {}
        }


        // The preview is added only if the content view lacks one. It starts hidden with alpha 0,
        // and onBackPressed treats alpha 1 as shown.
        if (findViewById<View>(R.id.preview) == null) {
            val previewLayout = LayoutInflater.from(applicationContext)
                .inflate(R.layout.preview, view, false)
            previewLayout.visibility = View.GONE
            previewLayout.alpha = 0f
            // Added in a posted message rather than directly in onCreate, then brought to front so
            // it sits above the other children of the content view.
            view.post {
                val lp = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                lp.gravity = Gravity.CENTER
                view.addView(previewLayout, lp)
                previewLayout.bringToFront()
            }
        }
        if (intent != null && Intent.ACTION_SEND == intent.action) {
            if ("text/plain" == intent.type) {


                val intentText = intent.getStringExtra(Intent.EXTRA_TEXT)
                if (intentText != null && intentText.isNotEmpty()) {
                    // Deferred to a later UI-thread message instead of loading the URL during
                    // onCreate.
                    view.post {
                        MainFragment.getInstance()
                            .loadUrl(intentText)
                    }
                }


            }
        }
    }

    override fun onBackPressed() {
        if (adShown)
            return
        // Only an alpha of exactly 1.0 counts as open. A preview part-way through a fade, for
        // example at alpha 0.5, sends the press on to the fragment instead.
        if (findViewById<View>(R.id.preview) != null && findViewById<PreviewLayout>(R.id.preview).alpha == 1.0f) {
            val closeBtn =
                findViewById<PreviewLayout>(R.id.preview).findViewById<View>(R.id.close)
            if (closeBtn != null)
                closeBtn.performClick()
        } else if (!MainFragment.getInstance().onBackPressed())
            super.onBackPressed()
    }
}
