/*
 * Hosts a WebView inside a pull-to-refresh layout and uses it to find downloadable media on
 * whatever page is browsed. The outer layout finds or creates the inner web view after inflation,
 * forwards URL requests from the event bus to it, and pauses or resumes it around preview events.
 * The inner web view reports load progress and URL changes on the event bus and inspects each
 * resource request. While engaged, it also pulls the page HTML through a JavaScript bridge about
 * once a second and scans it for links whose format is recognized. Matches become OptionData on a
 * coroutine scope and are posted as MediaFetchedEvent, and both views register with the bus on
 * attach and unregister on detach.
 */
package net.zenlarel.socialdownloader.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.util.ArrayDeque
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import net.zenlarel.StaticFields
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.ToolKt
import net.zenlarel.socialdownloader.ToolKt.AsyncUtils
import net.zenlarel.socialdownloader.ToolKt.Formats
import net.zenlarel.socialdownloader.ToolKt.RegexUtils
import net.zenlarel.socialdownloader.ToolKt.UserAgents
import net.zenlarel.socialdownloader.Tools
import net.zenlarel.socialdownloader.data.OptionData
import net.zenlarel.socialdownloader.events.FetchProgressEvent
import net.zenlarel.socialdownloader.events.LoadMoreRequestEvent
import net.zenlarel.socialdownloader.events.MediaFetchedEvent
import net.zenlarel.socialdownloader.events.PreviewPanelClosedEvent
import net.zenlarel.socialdownloader.events.PreviewRequestEvent
import net.zenlarel.socialdownloader.events.ProgressEvent
import net.zenlarel.socialdownloader.events.RequestEvent
import net.zenlarel.socialdownloader.events.WebViewRemoteEvents
import net.zenlarel.socialdownloader.processors.FBVideoProcessor
import net.zenlarel.socialdownloader.processors.InstaVideoProcessor

import org.apache.commons.lang.StringEscapeUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jsoup.Connection
import org.jsoup.Jsoup

/**
 * Pull-to-refresh container that owns one InnerWebView. A pull reloads the page, and the spinner
 * is cleared either by a progress event of at least 50 or by a ten second fallback.
 */
class InternalDownloaderUI : SwipeRefreshLayout {
    /**
     * When true, onTouchEvent declines every touch, so the refresh gesture cannot start.
     */
    private var ignoreTouchEvents: Boolean = false
    /**
     * Stays null until the posted addWebView runs, which is why the touch and event handlers check
     * it first.
     */
    private var webView: WebView? = null
    
    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    
    init {
        setProgressBackgroundColorSchemeColor(ContextCompat.getColor(context, R.color.colorAccent))
        setColorSchemeColors(Color.WHITE)
    }
    
    /**
     * Any exception from the base check counts as "child can scroll up", so a failure there
     * suppresses the refresh gesture instead of propagating.
     */
    override fun canChildScrollUp(): Boolean {
        return try {
            super.canChildScrollUp()
        } catch (e: Exception) {
            true
        }
    }
    
    override fun onFinishInflate() {
        super.onFinishInflate()
        // Runs addWebView on a later pass of the message queue, after inflation has completed.
        post {
            addWebView()
        }
    }
    
    private fun addWebView() {
        // Reuses a WebView with id webView from the layout if one exists; otherwise it creates an
        // InnerWebView with the application context, filling this layout. requestEvent casts this
        // view to InnerWebView, so a layout-provided view must be of that type.
        val webView = findViewById<WebView>(R.id.webView) ?: InnerWebView(context.applicationContext).also {
            it.id = R.id.webView
            addView(it, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            ))
        }
        this.webView = webView
        // The spinner is normally turned off by onProgressEvent; the 10000 ms delayed check stops
        // it if progress never reaches 50.
        setOnRefreshListener {
            webView.reload()
            postDelayed({
                if (isRefreshing)
                    isRefreshing = false
            }, 10000)
        }
    }
    
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (!ignoreTouchEvents) {
            // The refresh gesture only gets the touch while the web view can still scroll down, or
            // before it exists. InnerWebView reports no scrolling while disengaged, so a
            // disengaged view also declines here.
            if (webView == null || webView!!.canScrollVertically(1))
                super.onTouchEvent(ev)
            else
                false
        } else {
            false
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onProgressEvent(event: ProgressEvent?) {
        event ?: return
        // For example, progress 50 with refresh active clears the spinner, while progress 49
        // leaves it running.
        if (event.progress >= 50 && isRefreshing) {
            isRefreshing = false
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onPreviewPanelClosed(event: PreviewPanelClosedEvent?) {
        // The nested posts move the work onto the root view's queue and then the web view's queue.
        // Image loading is turned back on and the web view resumed once the preview panel closes.
        rootView?.post {
            webView?.post {
                webView?.apply {
                    settings.loadsImagesAutomatically = true
                    onResume()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onPreviewRequestEvent(event: PreviewRequestEvent?) {
        // Mirror of onPreviewPanelClosed: while a preview is shown, images stop loading and the
        // web view is paused.
        rootView?.post {
            webView?.post {
                webView?.apply {
                    settings.loadsImagesAutomatically = false
                    onPause()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun requestEvent(event: RequestEvent?) {
        // Nothing is loaded until addWebView has set webView; the URL goes through
        // loadUrlForFetching so polling and engagement start with it.
        event ?: return
        Tools.logBbwi("request event")
        webView?.let {
            (it as InnerWebView).loadUrlForFetching(event.url)
        }
    }

    /**
     * WebView that stays inert until engaged: it refuses touches, scrolling, content drawing and
     * back navigation while engaged is false. loadUrlForFetching engages it and starts HTML
     * polling, and terminate blanks the page and disengages it.
     */
    class InnerWebView : AdvancedWebView {
        /**
         * Flipped by the ToggleUA event; it selects the user agent in loadUrlForFetching and the
         * initial scale in onPageFinished.
         */
        private var desktopUi = false
        private var engaged = false
        /**
         * Set by loadUrlForFetching and onPageStarted and cleared by onPageFinished. processHTML
         * only reports the page as fully loaded while this is false.
         */
        private var isLoading = false
        /**
         * Length of the last HTML snapshot seen by processHTML. A snapshot of the same length is
         * skipped, so a change that keeps the length equal is not rescanned.
         */
        private var previousHTMLLength = 0

        constructor(context: Context?) : super(context)
        constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
        constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

        init {
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

        /**
         * Last non-empty URL reported by onPageStarted or onPageFinished. It serves as the page
         * context in every OptionData and picks the site-specific processor.
         */
        var loadedPageUrl = ""
        /**
         * -1 means no scroll burst is being tracked; otherwise this holds the time in ms of the
         * latest scroll change.
         */
        private var lastScrollUpdate = -1L
        private val scrollStateHandler = object : Runnable {
            override fun run() {
                // Example: a scroll at t=0 schedules this check at 100. If another scroll happened
                // at 50, the difference is 50, so it rechecks at 1100, finds 1050 > 100 and calls
                // onScrollEnd.
                val difference = System.currentTimeMillis() - lastScrollUpdate
                if (difference > 100) { //100ms
                    lastScrollUpdate = -1L
                    onScrollEnd()
                } else {
                    postDelayed(this, 1000)
                }
            }
        }

        /**
         * Stops the current load, records the mode, passes it to setDesktopMode and reloads the
         * current URL. loadUrlForFetching then picks the user agent again from desktopUi,
         * replacing the one set here.
         */
        private fun setDesktopUi(value: Boolean) {
            stopLoading()
            desktopUi = value
            setDesktopMode(value)
            settings.userAgentString = UserAgents.desktop
            loadUrlForFetching(url)
        }

        override fun canScrollHorizontally(direction: Int): Boolean {
            return engaged && super.canScrollHorizontally(direction)
        }

        /**
         * While disengaged this reports no scrolling in either direction, which the outer layout's
         * onTouchEvent relies on.
         */
        override fun canScrollVertically(direction: Int): Boolean {
            return engaged && super.canScrollVertically(direction)
        }

        override fun loadUrl(url: String?) {
            // Only URLs starting with http get white. Null, empty, about:blank and the javascript:
            // calls from callJs all get coloredBg.
            setBackgroundColor(if (url.isNullOrEmpty() || !url.startsWith("http")) coloredBg else Color.WHITE)
            super.loadUrl(url)
        }

        fun setEngaged(value: Boolean) {
            engaged = value
            // Focusability follows engagement, so a disengaged view cannot take focus.
            isFocusable = engaged
        }

        override fun canGoBack(): Boolean {
            return if (!engaged) false else super.canGoBack()
        }

        /**
         * Alpha changes are ignored, so callers or animations cannot fade this view.
         */
        override fun setAlpha(alpha: Float) {

        }

        /**
         * Touches reach the WebView only while engaged and are consumed exactly then; while
         * disengaged they are left for the parent.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (engaged) {
                super.onTouchEvent(event)
            }
            return engaged
        }

        @Subscribe(threadMode = ThreadMode.POSTING)
        fun loadMoreEvent(event: LoadMoreRequestEvent?) {
            event ?: return
            // POSTING delivers on the sender's thread, so the load is moved to the UI thread. A
            // link equal to the current url is ignored, so the same page is not reloaded.
            Tools.UI_THREAD.post {
                if (event.link != url) {
                    loadUrlForFetching(event.link)
                }
            }
        }

        private val chromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                pageTitle = title ?: ""
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                Tools.UI_THREAD.post {
                    // progress is read when the posted block runs, not newProgress. At 100 the
                    // sticky finished event replaces the sticky started one for later subscribers.
                    if (progress == 100) {
                        EventBus.getDefault().postSticky(finishedProgressEvent)
                    } else {
                        EventBus.getDefault()
                                .postSticky(startedProgressEvent)
                    }
                    // Each change also posts a plain ProgressEvent, which the outer layout uses to
                    // stop its refresh spinner.
                    EventBus.getDefault()
                            .post(ProgressEvent.getInstance(newProgress))
                }
            }
        }

        private val webClient = object : WebViewClient() {
            // Always returns false, so the WebView navigates by itself. It only announces that
            // fetching started and that the URL changed.
            override fun shouldOverrideUrlLoading(view: WebView?, urlNewString: String?): Boolean {
                Tools.UI_THREAD.post {
                    EventBus.getDefault()
                            .postSticky(FetchProgressEvent(true))
                    EventBus.getDefault()
                            .post(WebViewRemoteEvents.URLChangedEvent.getInstance(urlNewString))
                }
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                isLoading = true
                if (!url.isNullOrEmpty()) {
                    loadedPageUrl = url
                }
                // set a background
                val hasContent = url != null && !TextUtils.isEmpty(url) && !url.startsWith("about")
                // about: pages and empty URLs get a transparent background; every other page gets
                // coloredBg.
                setBackgroundColor(if (hasContent) coloredBg else Color.TRANSPARENT)
                EventBus.getDefault().post(WebViewRemoteEvents.URLChangedEvent.getInstance(url))
            }

            // Every branch returns the base result, so responses are never replaced. The method
            // only decides whether to start a background inspection of the requested URL.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                if (request == null || request.url == null) return super.shouldInterceptRequest(view, request)
                val surl = request.url.toString()
                if (surl.startsWith("data:")) return super.shouldInterceptRequest(view, request)
                // data: URIs, and any request made while a Google image search page is loaded,
                // pass through without inspection.
                if (loadedPageUrl.contains("google.com") && loadedPageUrl.contains("&tbm=isch")) return super.shouldInterceptRequest(view, request)

                surl.run {

                    if (this.contains("favicon")) {
                        Tools.logBbwi("shouldInterceptRequest: not intercepting " + request.url + "\n" + request.requestHeaders)
                        return super.shouldInterceptRequest(view, request)
                    }

                    Tools.logBbwi("shouldInterceptRequest: " + request.url + "\n" + request.requestHeaders)

                    // True as soon as any blacklist entry is a substring of the URL; return@run
                    // leaves only the run block, not the method.
                    val isBlacklisted = ToolKt.blackList.run {

                        forEach {
                            if (surl.contains(it)) return@run true
                        }
                        false
                    }
                    return if (!isBlacklisted) {
                        // The request's own User-Agent header is kept so the OptionData carries
                        // the same identity as the page request.
                        val userAgent: String? = request.requestHeaders?.run { this["User-Agent"] }
                        AsyncUtils.fetchingJobsCoroutineScope.launch {
                            // The async is awaited at once, so this runs the factory with
                            // AsyncUtils' start mode inside the launched coroutine.
                            val optionData = async(start = AsyncUtils.defaultFetchingMode) {
                                return@async createOptionDataObjectForUrl(this@run, userAgent)
                            }.await()
                            // Only results that are not destroyed and whose extension Formats
                            // recognizes are posted; the others are only logged.
                            if (!optionData.isDestroyed) {
                                if (optionData.extension != null && Formats.containsRecognizedFormat(optionData.extension)) {
                                    Tools.logBbwi("dispatchData dispatched fresh : " + optionData.fileName)
                                    EventBus.getDefault().post(MediaFetchedEvent.getInstance(optionData))
                                } else {
                                    Tools.logBbwi("dispatchData: item has unknown extension faulty " + optionData.fileName)
                                }
                            }
                        }
                        Tools.logBbwi("intercepted url @ " + request.url)
                        super.shouldInterceptRequest(view, request)
                    } else {
                        super.shouldInterceptRequest(view, request)
                    }
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Clearing isLoading lets the next processHTML poll post OnPageFullyLoaded. The
                // sticky ProgressEvent(100) lets late subscribers see the page as finished.
                isLoading = false
                if (!url.isNullOrEmpty()) {
                    loadedPageUrl = url
                }
                EventBus.getDefault()
                        .postSticky(ProgressEvent.getInstance(100))
                if (desktopUi) {
                    // In desktop mode the initial scale is set to 1, so the page opens fully
                    // zoomed out.
                    setInitialScale(1)
                }
            }
        }

        /**
         * Links already handled by processHTML; each is probed at most once until terminate clears
         * the list.
         */
        private var processedLinks = arrayListOf<String>()

        /**
         * Called by page JavaScript through the JSBridge interface, on the WebView's bridge thread
         * rather than the UI thread. Links are scanned in a coroutine. The raw HTML is handed to
         * InstaVideoProcessor or FBVideoProcessor when loadedPageUrl contains the matching host
         * literal.
         */
        @JavascriptInterface
        fun processHTML(html: String) {
            if (previousHTMLLength == html.length) return
            previousHTMLLength = html.length
            AsyncUtils.fetchingJobsCoroutineScope.launch {
                Tools.logBbwi("processHTML called : previousHTMLLength: $previousHTMLLength")
                val unescapedHtml = StringEscapeUtils.unescapeHtml(html.replace("\\/", "/").replace("\\u0026", "&"))
                Tools.writeToFile("response", unescapedHtml)
                RegexUtils.ANY_LINK_MATCHER_V2.getAll(unescapedHtml, 0, object : RegexUtils.GetAllMatcherInterface {
                    override fun foundMatch(match: String) {
                        if (processedLinks.contains(match)) return
                        processedLinks.add(match)
                        // A return inside this block leaves foundMatch itself, so a blacklisted
                        // link is dropped but remains in processedLinks.
                        ToolKt.blackList.run {

                            forEach {
                                if (match.contains(it)) return
                            }
                        }
                        AsyncUtils.fetchingJobsCoroutineScope.launch {
                            // Only links whose text contains a recognized format are probed over
                            // the network.
                            if (Formats.containsRecognizedFormat(match)) {
                                val optionData = createOptionDataAndPopulate(match)
                                optionData?.let {
                                    Tools.logBbwi("dispatchData fresh : " + it.fileName)
                                    EventBus.getDefault().post(MediaFetchedEvent.getInstance(it))
                                }
                            }
                        }
                    }
                })
            }
            if (loadedPageUrl.contains(StaticFields.Literals.instaHost)) {
                InstaVideoProcessor.getInstance().process(html)
            } else if (loadedPageUrl.contains(StaticFields.Literals.fbHost)) {
                FBVideoProcessor.getInstance().process(html)
            }
            // Once onPageFinished has run, every later poll that sees changed HTML posts
            // OnPageFullyLoaded again.
            if (!isLoading)
                EventBus.getDefault()
                        .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.OnPageFullyLoaded))
        }

        fun createOptionDataObjectForUrl(url: String, userAgent: String?): OptionData {
            // Makes no network call; it only pairs the intercepted URL with the current page URL
            // and the request's user agent.
            return OptionData(loadedPageUrl, url, userAgent)
        }

        /**
         * Sends a HEAD request with no body-size limit, where HTTP error statuses throw, and
         * derives the extension from the Content-Type. It returns null on a missing content type,
         * an unknown extension or any exception, including a null link or a non-numeric
         * Content-Length.
         */
        fun createOptionDataAndPopulate(link: String?): OptionData? {
            try {
                val response = Jsoup.connect(link).ignoreContentType(true)
                        .maxBodySize(0)
                        .ignoreHttpErrors(false)
                        .method(Connection.Method.HEAD).execute()
                return response.contentType()?.let {
                    val extension = ToolKt.determineProperExtension(it, link!!)
                            ?: return@let null
                    // A missing Content-Length counts as 0; for example, a video/mp4 reply without
                    // that header yields length 0.
                    val length = response.header("Content-Length") ?: "0"
                    return OptionData(loadedPageUrl, link,
                            extension,
                            length.toLong(), link)
                }
            } catch (e: Exception) {
                return null
            }
        }

        // Keeps the parent from stealing touch gestures while the page is scrolled
        override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
            parent.requestDisallowInterceptTouchEvent(true)
            super.onInterceptTouchEvent(ev)
            // Always claims the gesture, so events are routed to this view's onTouchEvent rather
            // than to its children.
            return true
        }

        /**
         * Only requests a snapshot; the HTML arrives later in processHTML.
         */
        fun dispatchData() {
            callJs()
        }

        /**
         * Polls once per second while engaged. After engaged turns false, a pending run still
         * dispatches once but does not reschedule.
         */
        private val dispatchDataRunnable = object : Runnable {
            val delay = 1000L
            override fun run() {
                dispatchData()
                if (engaged) postDelayed(this, delay)
            }

            fun start() {
                // Calling stop first keeps repeated loads from stacking two polling loops.
                stop()
                postDelayed(this, delay)
            }

            fun stop() {
                removeCallbacks(this)
            }
        }

        /**
         * Updated by the chrome client from each received title.
         */
        private var pageTitle = ""

        /**
         * Entry point for loading a page to scan. It marks loading, restarts polling, engages the
         * view, picks a user agent (the desktop one when desktopUi is set, otherwise one per URL),
         * resumes the view, and loads on a further post.
         */
        fun loadUrlForFetching(url: String?) {
            url ?: return
            isLoading = true
            Tools.UI_THREAD.post {
                dispatchDataRunnable.start()
                setEngaged(true)
                settings.userAgentString = if (desktopUi) UserAgents.desktop else UserAgents.getUserAgentForURL(url)
                onResume()
                post {
                    EventBus.getDefault().postSticky(FetchProgressEvent(true))
                    // The shared header map is rebuilt on every load; only soundcloud URLs get a
                    // cookie_consent header with value 1.
                    headers.run {
                        clear()
                        if (url.contains("soundcloud."))
                            put("cookie_consent", "1")
                    }
                    loadUrl(url, headers)
                }
            }
        }

        /**
         * Background used behind non-http URLs and during page loads.
         */
        val coloredBg = ContextCompat.getColor(context, R.color.bg)

        // Sends the current page's HTML back through the JS bridge to processHTML
        private fun callJs() {
            Tools.UI_THREAD.post {
                // JSBridge is the name registered in init. This call goes through the loadUrl
                // override, which sets coloredBg because the URL does not start with http.
                loadUrl("javascript:" + "window.JSBridge" + ".processHTML('<html>'+" + "document.getElementsByTagName('html')[0].innerHTML" + "+'</html>');")
            }
        }

        /**
         * Clears the handled-link list, then on the UI thread stops loading and polling, blanks
         * the page, clears history, pauses and disengages. It is called by ClosePortal and on
         * detach.
         */
        private fun terminate() {
            processedLinks.clear()
            Tools.UI_THREAD.post {
                stopLoading()
                loadData("", null, null)
                dispatchDataRunnable.stop()
                // about:blank is only loaded when it is not already shown.
                if (url != "about:blank") {
                    loadUrl("about:blank")
                }
                clearHistory()
                onPause()
                setEngaged(false)
            }
        }

        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            super.onScrollChanged(l, t, oldl, oldt)
            // Only the first change of a scroll burst schedules the checker; later changes just
            // refresh the timestamp.
            if (lastScrollUpdate == -1L) {
                postDelayed(scrollStateHandler, 100)
            }
            lastScrollUpdate = System.currentTimeMillis()
        }

        fun onScrollEnd() {
            Tools.UI_THREAD.post {
                // Logs only whether cookies exist for the current URL, never their values.
                val cookies = CookieManager.getInstance().getCookie(url)
                Tools.logBbwi("Cookies present: " + (cookies != null))
            }
        }

        override fun onDetachedFromWindow() {
            // Unregistering before terminate means no bus event reaches the view while it is torn
            // down.
            EventBus.getDefault().unregister(this)
            terminate()
            super.onDetachedFromWindow()
        }

        override fun onDraw(canvas: Canvas?) {
            // While disengaged, the WebView's own drawing is skipped.
            if (!engaged) return
            super.onDraw(canvas)
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            Tools.UI_THREAD.post {
                resumeTimers()
                onResume()
            }
            // Registration enables the LoadMoreRequestEvent and WebViewRemoteEvents subscribers;
            // onDetachedFromWindow undoes it.
            EventBus.getDefault().register(this)
        }

        /**
         * Remote control from elsewhere in the app. Each action runs on the UI thread, and the
         * timer events also toggle image loading. ToggleUA flips desktopUi and reloads, while
         * events not listed here are ignored.
         */
        @Subscribe(threadMode = ThreadMode.POSTING)
        fun onWebViewEvents(event: WebViewRemoteEvents?) {
            if (event?.event == null) return
            Tools.UI_THREAD.post {
                Tools.logBbwi("event.event: " + event.event)
                when (event.event) {
                    WebViewRemoteEvents.Events.PauseTimers -> {
                        pauseTimers()
                        with(settings) {
                            loadsImagesAutomatically = false
                        }
                    }
                    WebViewRemoteEvents.Events.ResumeTimers -> {
                        resumeTimers()
                        with(settings) {
                            loadsImagesAutomatically = true
                        }
                    }
                    WebViewRemoteEvents.Events.StopLoadingPage -> stopLoading()
                    WebViewRemoteEvents.Events.GoBack -> goBack()
                    WebViewRemoteEvents.Events.GoForward -> goForward()
                    WebViewRemoteEvents.Events.ReloadPage -> reload()
                    WebViewRemoteEvents.Events.ToggleUA -> setDesktopUi(!desktopUi)
                    WebViewRemoteEvents.Events.ClosePortal -> terminate()
                    else -> {
                    }
                }
            }
        }
        
        /**
         * Reused event instances that the chrome client posts as sticky events.
         */
        val finishedProgressEvent = FetchProgressEvent(false)
        val startedProgressEvent = FetchProgressEvent(true)
        val headers = hashMapOf<String, String>()

        /**
         * Kotlin runs initializers in declaration order, so coloredBg, webClient and chromeClient
         * already exist when this block runs.
         */
        init {
            setBackgroundColor(coloredBg)
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            with(settings) {
                javaScriptEnabled = true
                loadWithOverviewMode = true
                mediaPlaybackRequiresUserGesture = true
                // With caching off, each load fetches fresh content for scanning.
                cacheMode = WebSettings.LOAD_NO_CACHE
                loadsImagesAutomatically = true
                setGeolocationEnabled(false)
            }
            // Exposes processHTML to page scripts as window.JSBridge, which callJs depends on.
            addJavascriptInterface(this, "JSBridge")
            webViewClient = webClient
            webChromeClient = chromeClient
        }
    }
    override fun onDetachedFromWindow() {
        // Unregistering keeps bus events from reaching a detached layout.
        EventBus.getDefault().unregister(this)
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }


    /**
     * Equality and hashing delegate to the wrapped OptionData. toString returns that object's
     * string without the wrapper name.
     */
    data class PendingData(val optionData: OptionData) {
        override fun toString(): String {
            return optionData.toString()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PendingData) return false

            return optionData == other.optionData
        }

        override fun hashCode(): Int {
            return optionData.hashCode()
        }
    }

    companion object {
        private fun createSerialExecutor(): CustomSerialExecutor {
            return CustomSerialExecutor()
        }
        /**
         * One serial executor shared by every instance of the outer class.
         */
        val INTERNAL_HTML_PROCESSING_EXECUTOR = createSerialExecutor()
        /**
         * Runs queued Runnables one at a time on a single worker thread. Each wrapped task
         * schedules the next in its finally block, so a task that throws does not stall the queue.
         */
        class CustomSerialExecutor : Executor {
            private val mTasks = ArrayDeque<Runnable>()
            private var executor: ExecutorService = Executors.newFixedThreadPool(1)
            @Synchronized
            fun execute(r: Runnable, cancelPrevious: Boolean) {
                // With cancelPrevious set, tasks still waiting are dropped; a task already running
                // finishes normally.
                if (cancelPrevious)
                    mTasks.clear()
                this.execute(r)
            }

            @Synchronized
            override fun execute(r: Runnable) {
                mTasks.offer(Runnable {
                    try {
                        r.run()
                    } finally {
                        scheduleNext()
                    }
                })
                // The chain is started only when nothing is active; otherwise the running task's
                // finally block picks this task up.
                if (mActive == null) {
                    scheduleNext()
                }
            }

            // The task most recently handed to the pool. It becomes null when scheduleNext finds
            // the queue empty, which lets the next execute restart the chain.
            var mActive: Runnable? = null
            @Synchronized
            fun scheduleNext() {
                // poll returns null on an empty queue, so nothing is submitted and mActive records
                // that the executor is idle.
                if (mTasks.poll().also { mActive = it } != null) {
                    executor.execute(mActive)
                }
            }
        }
    }
}
