/*
 * Shows an animated globe that starts looping when a request event arrives on the EventBus and
 * stops shortly after a page fully loads or the portal closes. The view registers with the default
 * EventBus only while it is attached to a window, so events reach it only in that span. Handlers
 * run on the posting thread; starting and stopping the animation are queued on the view's message
 * queue.
 */
package net.zenlarel.socialdownloader.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.events.RequestEvent
import net.zenlarel.socialdownloader.events.WebViewRemoteEvents
import net.zenlarel.socialdownloader.ui.main.LoopingAVDWrapper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("unused")
class GlobeIconView : AppCompatImageView {

    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context!!, attrs, defStyleAttr)

    /**
     * One wrapper is built at construction from the view's context and reused, so every start and
     * stop acts on the same animation.
     */
    private val globeDrawable = LoopingAVDWrapper(context, R.drawable.ic_globe_animated_vector)

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onRequestEvent(event: RequestEvent?) {
        setImageDrawable(globeDrawable.drawable)
        post(object: Runnable{
            override fun run() {
                globeDrawable.start()
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onWebViewRemoteEvents(event: WebViewRemoteEvents?) {
        // A null event or null inner event returns at once, and event kinds other than the two
        // below are ignored.
        when (event?.event ?: return) {
            WebViewRemoteEvents.Events.OnPageFullyLoaded -> {
                postDelayed(object: Runnable{
                    override fun run() {
                        globeDrawable.stop()
                    }
                }, 300)
            }
            WebViewRemoteEvents.Events.ClosePortal -> {
                postDelayed(object: Runnable{
                    override fun run() {
                        globeDrawable.stop()
                    }
                }, 300)
            }
            else -> return
        }
    }

    override fun onDetachedFromWindow() {
        // Unregistering before super stops further events from reaching the view while it is
        // detaching.
        EventBus.getDefault().unregister(this)
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }
}
