/*
 * Shows a web preview overlay: an event-bus request is posted to the next animation frame, and
 * loadPreview fades the layout in, scales the web panel up, slides both arrows to zero offset and
 * then posts the actual load. Tapping the background or the close button runs dismissListener,
 * which fades out, restores the hidden scale and arrow offsets, blanks the page and posts a closed
 * event. currentLoad holds the shown entry between these calls and feeds the download button and
 * adjacent-entry requests. EventBus registration follows attach and detach, so requests only
 * arrive while the view is in a window.
 */
package net.zenlarel.socialdownloader.views

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.animation.Interpolator
import android.webkit.DownloadListener
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdView

import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.ToolKt
import net.zenlarel.socialdownloader.Tools
import net.zenlarel.socialdownloader.data.OptionData
import net.zenlarel.socialdownloader.events.PreviewPanelClosedEvent
import net.zenlarel.socialdownloader.events.PreviewRequestEvent
import net.zenlarel.socialdownloader.ui.main.MainFragment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PreviewLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Entry now shown, or null after dismiss. The download button and requestPreview read it at
     * call time, so clearing it stops both from acting on a closed preview.
     */
    internal var currentLoad: OptionData? = null
    /**
     * The dismiss fade uses half of this, so 150 gives 75 ms.
     */
    internal val duration: Long = 150
    /**
     * Panel scale while hidden. loadPreview animates back to 1 only when the scale differs, and
     * dismiss sets it here again.
     */
    internal val scaleDown = 0.5f
    private val interpolator: Interpolator = ToolKt.fastOutReallySlowInInterpolator
    private val placeHolderBGColor = ContextCompat.getColor(context, R.color.fg)
    /**
     * Blank page painted in the panel's background colour. The mask drops the alpha byte, so %06X
     * always gives six hex digits: an opaque 0xFF202020 becomes #202020. The page then matches
     * setBackgroundColor.
     */
    internal val placeHolderHTML =
        "<html><body style=\"background-color: ${String.format(
            "#%06X",
            (0xFFFFFF and placeHolderBGColor)
        )};\"></body></html>"

    private val dismissListener = OnClickListener {
        // The work is posted to the root view, so it runs on a later pass of the main loop rather
        // than inside the click callback.
        rootView.post {
            // Listeners are removed first, so another tap during the fade cannot start a second
            // dismiss. loadPreview puts them back when hasOnClickListeners reports none.
            setOnClickListener(null)
            findViewById<FAB>(R.id.close).setOnClickListener(null)
            val placeHolder = findViewById<AdPlaceHolder>(R.id.placeholder_ad_preview)
            if (placeHolder != null) {
                val adView = placeHolder.findViewById<AdView>(R.id.ad)
                adView?.pause()
            }
            isFocusable = false
            // Cleared before the fade starts, so a download or neighbour request made during the
            // fade finds no entry.
            currentLoad = null
            animate()
                .alpha(0f)
                .setInterpolator(Tools.alphaOut)
                .setDuration(duration / 2)
                .withEndAction {
                    alpha = 0f
                    visibility = GONE
                    findViewById<InteractivePreviewPanel>(R.id.previewPanel).scaleX = scaleDown
                    findViewById<InteractivePreviewPanel>(R.id.previewPanel).scaleY = scaleDown
                    // The next arrow moves left by half its width, so a 48 px image ends at -24.
                    // The previous arrow moves right by the same amount.
                    findViewById<AppCompatImageView>(R.id.next_image).translationX =
                        -findViewById<AppCompatImageView>(R.id.next_image).width / 2f
                    findViewById<AppCompatImageView>(R.id.previous_image).translationX =
                        findViewById<AppCompatImageView>(R.id.previous_image).width / 2f
                    // Any page still loading is stopped before the placeholder goes in, so a
                    // reopen starts from a blank panel.
                    findViewById<InteractivePreviewPanel>(R.id.previewPanel).stopLoading()
                    findViewById<InteractivePreviewPanel>(R.id.previewPanel).loadData(
                        placeHolderHTML,
                        null,
                        null
                    )
                    // The closed event is posted one step later, after the end action has finished
                    // the reset.
                    post {
                        EventBus.getDefault().post(PreviewPanelClosedEvent.getInstance())
                    }
                }.start()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches are handled only while the layout is attached and fully shown. During either
        // fade alpha is below 1, so a tap returns false before any click can fire.
        return isAttachedToWindow && visibility == VISIBLE && alpha == 1f && super.onTouchEvent(event)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // A key-down of KEYCODE_A becomes a click on the previous arrow and is consumed. Every
        // other key falls through.
        setOnKeyListener { _, keyCode, event ->
            if (event?.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_A) {
                findViewById<AppCompatImageView>(R.id.previous_image).performClick()
                true
            } else false
        }

        // With no currentLoad the click does nothing. Downloads started by the panel's page also
        // end here, through PanelDownloadListener.
        findViewById<AppCompatButton>(R.id.preview_download)?.setOnClickListener {
            currentLoad?.let {
                MainFragment.getInstance().downloadExternal(it)
            }
        }

        findViewById<InteractivePreviewPanel>(R.id.previewPanel).apply {
            outlineProvider = PreviewOutlineProvider(this)
            settings.useWideViewPort = true
            settings.setSupportZoom(true)
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.allowFileAccess = true
            setBackgroundColor(placeHolderBGColor)
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                    // Every page load goes through this client, including the placeholder and
                    // about:blank, so the scale is reset after each one.
                    findViewById<InteractivePreviewPanel>(R.id.previewPanel).setInitialScale(1)
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Returning false keeps each navigated URL loading inside the panel.
                    return false
                }
            }
            // The download's URL, type and length are not used. The listener only clicks the
            // download button, which saves currentLoad.
            setDownloadListener(PanelDownloadListener(this, this@PreviewLayout))
            loadData(placeHolderHTML, null, null)
        }
        setOnClickListener(dismissListener)
        findViewById<FAB>(R.id.close).setOnClickListener(dismissListener)

        val margin = ToolKt.getDp(14f)

        // Arrow setup is deferred with post. Both arrows share the same 14 dp margin for their
        // posts and click handlers.
        findViewById<AppCompatImageView>(R.id.next_image).post(NextImagePost(layout = this, margin = margin))

        findViewById<AppCompatImageView>(R.id.previous_image).post(PreviousImagePost(layout = this, margin = margin))

        findViewById<AppCompatImageView>(R.id.next_image).setOnClickListener(NextImageClick(layout = this, margin = margin))

        findViewById<AppCompatImageView>(R.id.previous_image).setOnClickListener(PreviousImageClick(layout = this, margin = margin))

        // The panel starts at scaleDown, the same state that dismiss restores.
        findViewById<InteractivePreviewPanel>(R.id.previewPanel).apply {
            scaleX = scaleDown
            scaleY = scaleDown
        }

        // Width is only known after layout, so the starting arrow offsets are set in posted
        // runnables, using the same half-width rule as dismiss.
        findViewById<AppCompatImageView>(R.id.next_image).post {
            findViewById<AppCompatImageView>(R.id.next_image).translationX =
                -findViewById<AppCompatImageView>(R.id.next_image).width / 2f
        }
        findViewById<AppCompatImageView>(R.id.previous_image).post {
            findViewById<AppCompatImageView>(R.id.previous_image).translationX =
                findViewById<AppCompatImageView>(R.id.previous_image).width / 2f
        }
    }

    override fun onDetachedFromWindow() {
        // This pairs with the register call in onAttachedToWindow. A detached layout gets no
        // preview requests, and the panel is paused until it is attached again.
        EventBus.getDefault().unregister(this)
        findViewById<InteractivePreviewPanel>(R.id.previewPanel).onPause()
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findViewById<InteractivePreviewPanel>(R.id.previewPanel).onResume()
        EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onPreviewRequestEvent(event: PreviewRequestEvent) {
        // Delivered on the main thread in order, then deferred once more to the root view's next
        // animation frame.
        rootView?.postOnAnimation(PreviewRequestRunnable(this, event))
    }

    internal fun requestPreview(next: Boolean) {
        findViewById<InteractivePreviewPanel>(R.id.previewPanel)?.apply {
            // The panel is cleared before the neighbour is requested, so the old page is not left
            // on screen while the next one loads.
            loadData("", null, null)
            loadUrl("about:blank")
        }
        // Passes currentLoad and the direction flag through unchanged.
        MainFragment.getInstance().requestPreviewForAdjacentEntry(currentLoad, next)
    }

    internal fun loadPreview(data: OptionData?) {
        // Offline, nothing changes: currentLoad, visibility and the page stay as they were, and
        // only a toast appears.
        if (Tools.isConnected(context)) {
            currentLoad = data
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            if (visibility != VISIBLE) {
                visibility = VISIBLE
            }
            // This restores the listeners that dismiss removed. If the layout is already open,
            // they are still set and are left alone.
            if (!hasOnClickListeners()) {
                setOnClickListener(dismissListener)
                findViewById<FAB>(R.id.close).setOnClickListener(dismissListener)
            }
            // The open animations run only when the layout is not fully visible. Moving between
            // entries while open skips straight to the posted load.
            if (alpha != 1f) {
                animate()
                    .alpha(1f)
                    .setInterpolator(Tools.alphaIn)
                    .setDuration(100)
                    .withEndAction(null)
                    .start()
                if (findViewById<InteractivePreviewPanel>(R.id.previewPanel).scaleX != 1f) {
                    findViewById<InteractivePreviewPanel>(R.id.previewPanel).animate().scaleX(1f)
                        .scaleY(1f).setDuration(400)
                        .setInterpolator(interpolator)
                        .start()
                }
                if (findViewById<AppCompatImageView>(R.id.next_image).translationX != 0f) {
                    findViewById<AppCompatImageView>(R.id.next_image).animate()
                        .translationX(0f)
                        .setDuration(400)
                        .setInterpolator(Tools.interpolator)
                        .start()
                }

                if (findViewById<AppCompatImageView>(R.id.previous_image).translationX != 0f) {
                    findViewById<AppCompatImageView>(R.id.previous_image).animate()
                        .translationX(0f)
                        .setDuration(400)
                        .setInterpolator(Tools.interpolator)
                        .start()
                }
            }
            // The content load is posted, so it runs after the visibility and animation changes
            // above have been applied.
            post(PreviewLoadRunnable(this, data))
        } else {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_LONG).show()
        }
    }

    private class PanelDownloadListener(
        private val webView: WebView,
        private val previewLayout: PreviewLayout
    ) : DownloadListener {

        override fun onDownloadStart(
            url: String?,
            userAgent: String?,
            contentDisposition: String?,
            mimetype: String?,
            contentLength: Long
        ) {
            // callOnClick runs the button's listener without a real tap. If the button is missing,
            // nothing happens.
            previewLayout.findViewById<AppCompatButton>(R.id.preview_download)?.callOnClick()
        }
    }

    /**
     * Press feedback: while held, the view slides to translation and grows to 105%. On release it
     * returns to offset 0 and full size, both over 300 ms.
     */
    inner class TranslateTouchListener(view: View, private val translation: Float) : OnTouchListener {
        /**
         * The hit rect is captured once, when the listener is built.
         */
        private val rect: Rect = Rect().apply { view.getHitRect(this) }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Because && binds tighter than ||, every ACTION_DOWN animates. A move animates only
            // when it is inside rect and the view is not already at translation.
            if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE && rect.contains(event.x.toInt(), event.y.toInt()) && v.translationX != translation) {
                v.animate()
                    .translationX(translation)
                    .setInterpolator(Tools.interpolator)
                    .setDuration(300)
                    .scaleY(1.05f)
                    .scaleX(1.05f)
                    .withEndAction(null)
                    .start()
            } else {
                // Up and cancel always animate back. A move animates back only when it is outside
                // rect and the view is still offset.
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_MOVE && !rect.contains(event.x.toInt(), event.y.toInt()) && v.translationX != 0f) {
                    v.animate()
                        .translationX(0f)
                        .setInterpolator(Tools.interpolator)
                        .setDuration(300)
                        .scaleY(1f)
                        .scaleX(1f)
                        .withEndAction(null)
                        .start()
                }
            }
            // Returning false leaves the event to the view's own handling, so its click listener
            // still fires.
            return false
        }
    }
}
