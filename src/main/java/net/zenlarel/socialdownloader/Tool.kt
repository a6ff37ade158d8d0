/*
 * Shared helpers for a media downloader: they turn content types and links into file extensions
 * and media kinds, probe media URLs with HTTP HEAD requests to fill an OptionData's extension and
 * size, load thumbnails into image views through Glide, and start coroutines under one shared
 * parent job. A user link passes FetchingHelper, which checks connectivity and URL shape and then
 * posts a RequestEvent. Separately, DataProcessors lets at most one site processor act on an
 * OptionData before the HEAD probe, and determineProperExtension and Formats turn the probe's
 * content type into an extension. GlideUtils later reads that extension to choose GIF or still
 * loading, and both the probe and the image requests take their User-Agent from UserAgents. State
 * shared across calls includes the GalleryHolderData singleton maps, GlideUtils' pending-runnable
 * map and placeholder, and the fetchingJobs parent job.
 */
package net.zenlarel.socialdownloader

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Path
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.animation.Interpolator
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.animation.PathInterpolatorCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestOptions

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.regex.Pattern

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

import net.zenlarel.StaticFields.Literals
import net.zenlarel.socialdownloader.data.OptionData
import net.zenlarel.socialdownloader.data.ProbeInfo
import net.zenlarel.socialdownloader.events.ErrorEvent
import net.zenlarel.socialdownloader.events.RequestEvent
import net.zenlarel.socialdownloader.processors.postprocessors.MediaWebsite
import net.zenlarel.socialdownloader.processors.postprocessors.PintProcessor
import net.zenlarel.socialdownloader.processors.postprocessors.WikiCommons

import org.greenrobot.eventbus.EventBus
import org.jsoup.Connection
import org.jsoup.Jsoup

/**
 * ToolKt keeps no instance state; every helper lives in its companion or in a nested object, so
 * callers reach them without creating a ToolKt.
 */
class ToolKt {

    companion object {

        /**
         * Easing curve built from two cubic segments from (0,0) to (1,1). The first reaches 40%
         * progress by about one sixth of the duration. The second bends toward full progress
         * within roughly the first quarter and then flattens out, so most of the motion happens
         * early and the tail is long. PathInterpolatorCompat needs the path to start at (0,0) and
         * end at (1,1).
         */
        val fastOutReallySlowInInterpolator: Interpolator =
            PathInterpolatorCompat.create(Path().apply {
                moveTo(0f, 0f)
                cubicTo(.05f, 0f, 0.133333f, 0.06f, 0.166666f, 0.4f)
                cubicTo(0.208333f, 0.82f, 0.25f, 1f, 1f, 1f)
            })


        /**
         * Uses the system display metrics rather than a Context's, so it works before any view
         * exists; at a density of 3.0, 120 dp gives 360 px.
         */
        fun getDp(valueAsDp: Float): Float = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            valueAsDp, Resources.getSystem().displayMetrics
        )

        // URL fragments of ads, trackers and site assets
        val blackList = arrayOf(
            "gstatic.com/images?q=",
            "images/branding/searchlogo",
            "images/facebook_share_image.png",
            "2mdn.net/",
            "doubleclick.net/",
            "adsrvr.org/",
            "/adchoices/",
            ".googlesyndication.com/",
            "com/security/hsts-pixel.gif",
            "cdn.net/rsrc.php",
            ".com/ajax/mtouch_perf_page_load_timings/?lid=6848265958879272970-0&seq_num=2&event=prelude_onload&client_event_time=1594486172.6193001&time_from_nav_start_ms=1099&fb_dtsg=PLACEHOLDER_FB_DTSG&jazoest=22106&previous_event=first_paint&log_to_scuba=false&transmission_method=beacon",
            "cdn.net/hads-ak-prn2/1487645_6012475414660_1439393861_n.png",
            "logo_trans_144x144",
            "favicon-",
            "https://www.redditstatic.com",
            "redd.it/award_images",
            "quantserve.com/",
            "corecardresearch.com",
            "aaxdetect.com",
            ".com/static/bundles/es6/sprite",
            "recaptcha",
            "https://www.google-analytics.com/r/collect"
        )

        /**
         * Alias for Dispatchers.Main, available wherever the companion's members are in scope;
         * fetchUI and onUiThread use it to run blocks on the Android main thread.
         */
        val Dispatchers.UI: CoroutineContext
            get() = Main

        /**
         * Returns null for a missing, blank or non-media content type. It returns the extension
         * from the link's file name when that name's media kind agrees with the content type's
         * top-level type, and otherwise the MIME subtype.
         */
        fun determineProperExtension(contentType: String?, link: String): String? {
            var mimeSubtype: String? = null
            if (contentType == null || contentType.isBlank())
                return null
            // A content type without a slash yields null, since mimeSubtype is only set inside
            // this branch.
            if (contentType.contains("/")) {
                val type = contentType.substring(0, contentType.indexOf("/"))
                // Other top-level types such as "text" or "application" fall through and return
                // null.
                when (type) {
                    "image", "video", "audio" -> {
                        // For "image/jpeg" and a guessed file name "photo.jpg", Formats classifies
                        // the name as image, which matches "image", and WEB_EXTENSION yields
                        // "jpg", so "jpg" wins over the subtype "jpeg".
                        val fileName: String = URLUtil.guessFileName(link, null, null)
                        val determinedType = Formats.determineType(fileName)

                        val typeToString = if (determinedType != null) {
                            determinedType.toString().toLowerCase(Locale.ROOT)
                        } else null

                        val fileExtInName = RegexUtils.WEB_EXTENSION.get(fileName, 1)

                        if (null != typeToString && fileExtInName != null && type.equals(
                                typeToString,
                                true
                            )
                        ) {
                            return fileExtInName
                        }

                        // Reached when the name has no recognised kind, no extension or a
                        // different kind. For "video/webm" and "clip.webm", Formats reports audio
                        // because audio is checked before video and both lists hold "webm", so the
                        // result is the subtype "webm".
                        mimeSubtype = contentType.substring(contentType.indexOf("/") + 1, contentType.length)
                    }
                }

            }
            return mimeSubtype
        }

        /**
         * Animates translationX from 0 to 10 px over 500 ms, with the timing taken from
         * Tools.cycleInterpolator; a null view is ignored.
         */
        fun shakeView(view: View?) {
            if (view == null)
                return
            ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, 10f).apply {

                interpolator = Tools.cycleInterpolator
                duration = 500
            }.start()

        }
    }


    /**
     * Exposes two string-keyed maps, one of ProbeInfo and one of dimension strings, so holders can
     * read and write shared per-key data.
     */
    interface ViewHolderParentsUtils {
        val probeMap: HashMap<String, ProbeInfo>
        val imageDimenMap: HashMap<String, String>
    }

    enum class SortingCriteria {
        Default, BySize, ByTime
    }

    /**
     * The private constructor forces access through getInstance, so every caller sees the same two
     * HashMaps, which have no locking of their own.
     */
    class GalleryHolderData private constructor() : ViewHolderParentsUtils {
        private val imageDimenHashMap = HashMap<String, String>()
        private val probeHashMap = HashMap<String, ProbeInfo>()

        override val imageDimenMap: HashMap<String, String>
            get() = imageDimenHashMap

        override val probeMap: HashMap<String, ProbeInfo>
            get() = probeHashMap

        companion object {
            /**
             * Volatile, together with the synchronized re-check in getInstance, means a thread
             * that reads a non-null INSTANCE sees it fully built. At most one instance is created
             * even when threads race on the first call.
             */
            @Volatile
            private var INSTANCE: GalleryHolderData? = null

            private fun initialize(): GalleryHolderData = GalleryHolderData()

            // lazily created shared instance
            fun getInstance(): GalleryHolderData {
                return INSTANCE ?: synchronized(this) {
                    INSTANCE ?: initialize().also { INSTANCE = it }
                }
            }
        }
    }

    /**
     * Coroutine launchers sharing one parent Job, fetchingJobs. Cancelling it cancels every
     * coroutine started through fetchUI, fetchAsyncIO and fetchAsync, but not those from
     * onUiThread, which uses GlobalScope.
     */
    object AsyncUtils {
        /**
         * A single Mutex for all callers; it only serialises code that explicitly locks it.
         */
        val mutex = Mutex()

        /**
         * Coroutines started with LAZY do not run until start, join or await is called on them.
         */
        val defaultFetchingMode: CoroutineStart = CoroutineStart.LAZY

        val fetchingJobs: CompletableJob = Job()
        /**
         * Both scopes run on Dispatchers.Default and hang off the same fetchingJobs, so cancelling
         * that job ends work in either scope.
         */
        var fetchingJobsCoroutineScope = CoroutineScope(Dispatchers.Default + fetchingJobs)
        var UIFetchingCoroutineScope = CoroutineScope(Dispatchers.Default + fetchingJobs)

        /**
         * Runs block on the main thread, because the dispatcher passed here overrides the scope's
         * Default, but still as a child of fetchingJobs.
         */
        fun fetchUI(block: suspend CoroutineScope.() -> Unit): Job {
            return fetchingJobsCoroutineScope.launch(Dispatchers.UI, block = block)
        }


        //@formatter:off
        fun <T> CoroutineScope.lazy(block: suspend CoroutineScope.() -> T): Deferred<T> = async(start = CoroutineStart.LAZY, block = block)
        //@formatter:on


        fun fetchAsyncIO(block: suspend CoroutineScope.() -> Unit): Job {
            // IO dispatcher for blocking network or disk work, under the shared parent job.
            return fetchingJobsCoroutineScope.launch(Dispatchers.IO, block = block)
        }


        /**
         * Default dispatcher for CPU-bound work, under the same parent job.
         */
        fun fetchAsync(block: suspend CoroutineScope.() -> Unit): Job {
            return fetchingJobsCoroutineScope.launch(Dispatchers.Default, block = block)
        }

        /**
         * Not tied to fetchingJobs, so the coroutine keeps running after the fetching jobs are
         * cancelled.
         */
        fun onUiThread(block: suspend CoroutineScope.() -> Unit): Job {
            return GlobalScope.launch(Dispatchers.UI, block = block)
        }
    }

    /**
     * Loads thumbnails through a runnable posted to the view, keeping at most one pending load per
     * view.
     */
    object GlideUtils {
        /**
         * Created once from the first view's context and then reused as the placeholder for every
         * load.
         */
        private var placeHolder: Drawable? = null
        /**
         * Every request is resized to a 120 dp square, for example 360 px at density 3.0.
         */
        private val imageDimen = getDp(120f).toInt()
        private var debugStopLoadingImages: Boolean = false
        /**
         * Keyed by System.identityHashCode of the view. Each entry is the load runnable posted to
         * that view and not yet run, so a newer call can cancel it with removeCallbacks.
         */
        private val runnableHashMap: HashMap<Int, Runnable> = HashMap()

        /**
         * A new call for the same view cancels the previous pending runnable, so rapid rebinding
         * only starts the last requested load. Nothing happens for a null view or an OptionData
         * marked destroyed.
         */
        fun loadImageUsingGlide(imageView: ImageView?, optionData: OptionData) {
            if (imageView == null || optionData.isDestroyed || debugStopLoadingImages)
                return

            val url = optionData.fetchedUrl
            val imageHashCode = System.identityHashCode(imageView)
            imageView.removeCallbacks(runnableHashMap[imageHashCode])

            val runnable = Runnable {
                // Once run, the entry is dropped, so the map keeps no view or its context.
                runnableHashMap.remove(imageHashCode)

                if (placeHolder == null) {
                    placeHolder = ColorDrawable(ContextCompat.getColor(imageView.context, R.color.lg))
                }

                val tag = imageView.getTag(R.id.imageTag)
                // The tag records the last source requested for this view. If it equals url and a
                // drawable is already shown, the load is skipped; otherwise the tag is updated
                // first, so the next call can compare against it.
                if (tag != null && tag is String && tag == url && imageView.drawable != null) {
                    //the thumbnail already exists so there's no need to load it again
                    return@Runnable
                } else imageView.setTag(R.id.imageTag, url)

                // The per-item user agent comes first, then one chosen from the URL; the header
                // travels with the GlideUrl request.
                val userAgent = optionData.userAgent
                    ?: UserAgents.getUserAgentForURL(url)

                val glideUrl = GlideUrl(
                    url, LazyHeaders.Builder().addHeader(
                        "User-Agent",
                        userAgent
                    ).build()
                )

                // The extension "gif" switches to asGif so the thumbnail animates. Both branches
                // otherwise request the same 120 dp square, full disk caching and a preview at a
                // tenth of that size shown first.
                if (optionData.extension != null && optionData.extension == "gif") {
                    Glide.with(imageView)
                        .asGif()
                        .load(glideUrl)
                        .apply(RequestOptions().override(imageDimen, imageDimen))
                        .placeholder(placeHolder)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .thumbnail(0.1f)
                        .into(imageView)
                } else {
                    Glide.with(imageView)
                        .load(glideUrl)
                        .apply(RequestOptions().override(imageDimen, imageDimen))
                        .placeholder(placeHolder)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .thumbnail(0.1f)
                        .into(imageView)
                }
            }

            // The work is posted rather than run directly, and the runnable is stored so the next
            // call for this view can cancel it before it runs.
            imageView.post(runnable)
            runnableHashMap[imageHashCode] = runnable
        }

        /**
         * Same cancel-and-post flow as loadImageUsingGlide for a local file, with the file path as
         * the tag; nothing happens when the path is not a regular file.
         */
        fun loadFileUsingGlide(imageView: ImageView?, file: File) {
            if (imageView == null)
                return

            if (file.isFile && !debugStopLoadingImages) {
                val filePath = file.path
                val imageHashCode = System.identityHashCode(imageView)
                imageView.removeCallbacks(runnableHashMap[imageHashCode])

                val runnable = Runnable {
                    runnableHashMap.remove(imageHashCode)

                    if (placeHolder == null) {
                        placeHolder = ColorDrawable(ContextCompat.getColor(imageView.context, R.color.lg))
                    }
                    val tag = imageView.getTag(R.id.imageTag)
                    if (tag != null && tag is String && tag == filePath && imageView.drawable != null) {
                        //the thumbnail already exists so there's no need to load it again
                        return@Runnable
                    } else imageView.setTag(R.id.imageTag, filePath)

                    // Substring test on the whole name, so "a.gif.png" also takes the GIF branch.
                    val isGif = file.name.contains(".gif")

                    if (isGif) {
                        Glide.with(imageView)
                            .asGif()
                            .load(file)
                            .diskCacheStrategy(
                                DiskCacheStrategy.ALL
                            )
                            .placeholder(placeHolder)
                            .apply(RequestOptions().override(imageDimen, imageDimen))
                            .fitCenter()
                            .thumbnail(0.1f)
                            .into(imageView)
                    } else {
                        Glide.with(imageView)
                            .load(file)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(placeHolder)
                            .apply(RequestOptions().override(imageDimen, imageDimen))
                            .fitCenter()
                            .thumbnail(0.1f)
                            .into(imageView)
                    }
                }
                imageView.post(runnable)
                runnableHashMap[imageHashCode] = runnable
            }
        }
    }

    /**
     * random returns one of the four fixed entries; the array is never empty, so random() cannot
     * throw.
     */
    object TestingUtils {
        private val randomSuggestions = arrayOf(
            "hd amoled wallpapers",
            "abstract looping gif",
            "https://pinterest.com/search/pins/?q=abstract+art&rs=typed",
            "https://www.instagram.com/explore/tags/food/"
        )

        fun random(): String {
            return randomSuggestions.random()
        }
    }

    /**
     * Precompiled patterns wrapped in Instance, which returns a chosen capture group.
     */
    object RegexUtils {
        /**
         * Group 1 is 2 to 4 word characters after a dot, followed by end of input, a quote, & or
         * ?; for "photo.jpg?w=1" it gives "jpg".
         */
        val WEB_EXTENSION =
            Instance(
                "\\.([\\w]{2,4})($|\"|'|\\&|\\?)"
            )
        /**
         * Group 1 is the time after "Duration:", for example "00:01:23" from "Duration:
         * 00:01:23.45", since \w stops at the dot.
         */
        val PROBE_DURATION = Instance("Duration:\\s+([\\w:]+)")
        /**
         * Group 1 is a size such as "1920x1080": two to five digits on each side of x or X.
         */
        val PROBE_RESOLUTION = Instance(
            "(\\d{2,5}(?:x|X)\\d{2,5})"
        )


        /**
         * Group 1 is the type and group 2 the subtype, for example "image" and "jpeg".
         */
        val CONTENT_TYPE = Instance(
            "(\\w+)\\/(\\w+)"
        )

        /**
         * Group 1 is the whole stream line and group 2 is Audio or Video. For "Stream #0:0: Video:
         * h264 (High)", group 3 is "h264" and group 4 is "High".
         */
        val PROBE_STREAMS =
            Instance(
                "(Stream\\s#\\d:.+(Audio|Video)[^a-zA-Z]+(\\w+)[^\\w]+(\\w+).*)(?:$|\\s)"
            )

        /**
         * Group 1 is a quoted path starting with "/", "./" or "../" that contains no http, ftp,
         * whitespace or quote. For "\"../img/a.png\"" it gives "../img/a.png".
         */
        val RELATIVE_LINK_MATCHER =
            Instance(
                "\\\"((\\.?\\.?\\/)(?:(?!(https?|ftp|\\s|\\\")).)+)\\\""
            )

        /**
         * Matches an absolute http or https link up to whitespace, a quote or a second "http"; the
         * whole link is group 0.
         */
        val ANY_LINK_MATCHER_V2 =
            Instance(
                "(https?):\\/\\/((?!(https?|\\s|\\\")).)+([\\?\\&\\=][^\",\\\\\\s]+)?"
            )

        /**
         * A raw Pattern rather than an Instance; group 1 is the first path segment after the host
         * built from Literals.pinimg.
         */
        val PINTEREST_ORIGINAL =
            Pattern.compile("\\." + Literals.pinimg + "\\.com\\/(\\w+)\\/")

        /**
         * Callback for the streaming getAll, invoked once per match.
         */
        interface GetAllMatcherInterface {
            fun foundMatch(match: String)
        }

        class Instance(expression: String) {

            private val pattern: Pattern = Pattern.compile(expression)

            /**
             * Returns the first non-null targetGroup across successive matches. It returns null
             * for null input, no match, or a group number above the pattern's count; that count is
             * fixed per pattern, so the check ends the loop at the first match.
             */
            fun get(string: String?, targetGroup: Int): String? {
                if (string == null)
                    return null
                val matcher = pattern.matcher(string)

                while (matcher.find()) {
                    if (targetGroup > matcher.groupCount())
                        break
                    val group = matcher.group(targetGroup)
                    if (group != null)
                        return group
                }
                return null
            }

            /**
             * Collects every non-null group in match order, keeping only the first of any
             * duplicates; null input gives an empty list.
             */
            fun getAll(string: String?, targetGroup: Int): ArrayList<String> {
                val retList = ArrayList<String>()

                if (string == null)
                    return retList

                val matcher = pattern.matcher(string)

                while (matcher.find()) {
                    if (targetGroup > matcher.groupCount())
                        break

                    val group = matcher.group(targetGroup)

                    if (group != null && !retList.contains(group)) {
                        retList.add(group)
                    }
                }
                return retList
            }

            /**
             * Streams matches to the callback instead; unlike the list version, it does not drop
             * duplicates.
             */
            fun getAll(string: String?, targetGroup: Int, getAllMatcherInterface: GetAllMatcherInterface) {

                if (string == null)
                    return

                val matcher = pattern.matcher(string)

                while (matcher.find()) {
                    if (targetGroup > matcher.groupCount())
                        break

                    matcher.group(targetGroup)?.let { getAllMatcherInterface.foundMatch(it) }
                }
            }

        }
    }

    /**
     * Checks a download link before handing it on as a RequestEvent.
     */
    object FetchingHelper {

        fun proceedWithDownload(context: Context?, download_link: String?) {

            if (context == null || download_link == null || download_link.isEmpty())
                return

            Tools.logBbwi("Proceeding with $download_link")

            // Without a connection, the user sees a toast and no event is posted.
            if (!Tools.isConnected(context)) {
                Toast.makeText(context, context.getString(R.string.no_connection), Toast.LENGTH_LONG)
                    .show()
                return
            }

            val webUrlPattern: Pattern = net.zenlarel.socialdownloader.Patterns.WEB_URL_Pattern
            // The link passes if either the WEB_URL pattern matches the whole string or URLUtil
            // accepts it; only when both reject it is an ErrorEvent posted.
            if (!webUrlPattern.matcher(
                    download_link
                ).matches() && !URLUtil.isValidUrl(download_link)
            ) {

                EventBus.getDefault().post(ErrorEvent(context.getString(R.string.invalid_link)))
                return
            }

            fetchMediaFromInternet(download_link)
        }


        private fun fetchMediaFromInternet(download_link: String) {

            // The RequestEvent is posted through Tools.UI_THREAD rather than from the calling
            // thread.
            Tools.UI_THREAD.post {
                EventBus.getDefault().post(
                    RequestEvent(
                        download_link
                    )
                )
            }
        }

    }

    object DataProcessors {

        /**
         * Probes the media with a HEAD request and writes extension and size into optionData, or
         * marks it destroyed when no usable type comes back.
         */
        private fun populateOptionDataMissingTagsUsingJSoup(optionData: OptionData) {

            var response: Connection.Response? = null

            try {
                // First attempt on mediaUrl. ignoreHttpErrors(false) makes error statuses throw,
                // which sends control to the fallback below; maxBodySize(0) removes jsoup's body
                // limit.
                response = Jsoup.connect(optionData.mediaUrl)
                    .ignoreContentType(true)
                    .userAgent(
                        optionData.userAgent ?: UserAgents.getUserAgentForURL(optionData.mediaUrl)
                    )
                    .maxBodySize(0)
                    .ignoreHttpErrors(false)
                    .method(Connection.Method.HEAD)
                    .execute()
            } catch (e: Exception) {
                Tools.logBbwi("populateOptionDataMissingTagsUsingJSoup link ${optionData.fetchedUrl}")
                // The fallback clears highResURL and retries on fetchedUrl, accepting any status.
                // An IOException leaves response null and reaches the destroyed branch, while any
                // other exception returns with optionData otherwise unchanged.
                optionData.highResURL = null
                try {
                    response = Jsoup.connect(optionData.fetchedUrl)
                        .ignoreContentType(true)
                        .userAgent(
                            optionData.userAgent ?: UserAgents.getUserAgentForURL(optionData.mediaUrl)
                        )
                        .maxBodySize(0)
                        .ignoreHttpErrors(true)
                        .method(Connection.Method.HEAD)
                        .execute()
                } catch (e: IOException) {
                } catch (e: Exception) {
                    return
                }
            }

            try {
                if (response != null) {
                    val type = response.contentType()
                    // A response without a Content-Type header marks the item destroyed.
                    if (type == null) {
                        Tools.logBbwi("Serious error: OptionData not populated content type is null : $optionData")
                        optionData.isDestroyed = true
                        return
                    }
                    val suffix = determineProperExtension(
                        type,
                        optionData.mediaUrl
                    )
                    // Non-media types such as text/html give no suffix and also mark the item
                    // destroyed.
                    if (suffix == null) {
                        optionData.isDestroyed = true
                        return
                    }

                    // A missing Content-Length is stored as size 0.
                    val size = response.header("Content-Length") ?: "0"
                    optionData.apply {
                        extension = suffix
                        this.size = size.toLong()
                    }
                    Tools.logBbwi("shouldInterceptRequest: populating optiondata: $optionData")

                } else {
                    Tools.logBbwi("Serious error: OptionData not populated : $optionData")
                    optionData.isDestroyed = true
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Lets the first site processor whose host fragment appears in fetchedUrl fill optionData,
         * then always runs the HEAD probe, which therefore sees whatever that processor wrote.
         */
        fun findHDLinkIfAvailable(optionData: OptionData) {

            if (optionData.isDestroyed) {
                //the link has been destroyed there is no sense in attempting of working with non recognizable links
                return
            }

            // The labelled break leaves both loops at the first hit, so at most one processor runs
            // even if several hosts match; with no match, only the probe runs.
            websites@ for (mediaWebsite in mediaWebsites) {
                for (linkSegment in mediaWebsite.getSupportedHosts()) {
                    if (optionData.fetchedUrl.contains(linkSegment)) {
                        mediaWebsite.populateOptionData(optionData)
                        break@websites
                    }
                }
            }
            populateOptionDataMissingTagsUsingJSoup(optionData)
        }

        /**
         * Processors are tried in this order.
         */
        private val mediaWebsites = arrayOf<MediaWebsite>(
            PintProcessor.instance,
            WikiCommons.instance,
        )

    }

    /**
     * A character found in key at index i becomes key[(i - n + key.length) % key.length], where n
     * is the length of coded; characters not in key pass through. With key "abcd" and coded "ab",
     * n is 2, so 'a' (index 0) maps to 'c' and 'b' (index 1) to 'd'.
     */
    object JottingsDecoder {
        fun decode(coded: String, key: String): String {
            val array = coded.toCharArray()
            var result = ""
            val targetLength = array.size
            for (j in array.indices) {
                result += if (key.indexOf(array[j]) == -1) {
                    array[j]
                } else {
                    key[(key.indexOf(array[j]) - targetLength + key.length) % key.length]
                }
            }
            return result
        }
    }

    /**
     * Classifies by substring search in the given text rather than by comparing whole extensions,
     * so "jpg" anywhere in a name counts.
     */
    object Formats {

        private val imageFormats = arrayOf(
            "bmp",
            "gif",
            "jpeg",
            "jpg",
            "bmp",
            "webp",
            "png"
        )

        private val videoFormats = arrayOf(
            "avi",
            "mov",
            "mp4",
            "mpeg",
            "mpg",
            "wmv",
            "mkv",
            "ogg",
            "ogv",
            "webm"
        )

        /**
         * "ogg" and "webm" also appear in videoFormats; since both determineType overloads test
         * audio before video, such names classify as audio.
         */
        private val audioFormats = arrayOf(
            "3gp",
            "aac",
            "amr",
            "flac",
            "m4a",
            "m4b",
            "m4p",
            "mp3",
            "ogg",
            "oga",
            "mogg",
            "opus",
            "raw",
            "wav",
            "wma",
            "wv",
            "webm"
        )

        private fun containsRecognizedAudioFormat(fileName: String?): Boolean {
            if (fileName != null && !TextUtils.isEmpty(fileName)) {

                for (audioFormat in audioFormats) {
                    if (fileName.contains(audioFormat))
                        return true
                }
            }
            return false
        }

        fun containsRecognizedImageFormat(fileName: String?): Boolean {
            if (fileName != null && !TextUtils.isEmpty(fileName)) {

                for (imageFormat in imageFormats) {
                    if (fileName.contains(imageFormat))
                        return true
                }
            }
            return false
        }

        fun containsRecognizedVideoFormat(fileName: String?): Boolean {
            if (fileName != null && !TextUtils.isEmpty(fileName)) {

                for (videoFormat in videoFormats) {
                    if (fileName.contains(videoFormat))
                        return true
                }
            }
            return false
        }

        enum class FormatTypes {
            audio, video, image, UNKNOWN
        }

        /**
         * Tests image, then audio, then video, and the first hit wins: "clip.webm" gives audio and
         * "png_clip.mp4" gives image. Returns null for null, empty or unrecognised names.
         */
        fun determineType(fileName: String?): FormatTypes? {
            if (fileName != null && fileName.isNotEmpty()) {
                if (containsRecognizedImageFormat(fileName)) {
                    return FormatTypes.image
                }
                if (containsRecognizedAudioFormat(fileName)) {
                    return FormatTypes.audio
                }
                if (containsRecognizedVideoFormat(fileName)) {
                    return FormatTypes.video
                }
            }
            return null
        }

        /**
         * Applies the same order to the stored extension, but returns UNKNOWN instead of null for
         * null data, an empty extension or no match.
         */
        fun determineType(optionData: OptionData?): FormatTypes? {
            if (optionData == null)
                return FormatTypes.UNKNOWN

            if (optionData.extension == null || optionData.extension.isEmpty()) {
                return FormatTypes.UNKNOWN
            }
            if (containsRecognizedImageFormat(optionData.extension)) {
                return FormatTypes.image
            }
            if (containsRecognizedAudioFormat(optionData.extension)) {
                return FormatTypes.audio
            }
            if (containsRecognizedVideoFormat(optionData.extension)) {
                return FormatTypes.video
            }
            return FormatTypes.UNKNOWN
        }

        /**
         * True when a substring from any of the three lists appears in the name.
         */
        fun containsRecognizedFormat(fileName: String?): Boolean {
            return fileName != null && !TextUtils.isEmpty(fileName) &&
                    (containsRecognizedImageFormat(fileName) ||
                            containsRecognizedVideoFormat(fileName) ||
                            containsRecognizedAudioFormat(fileName)
                            )
        }

    }

    /**
     * Chooses the User-Agent header sent by the HEAD probe and by thumbnail requests.
     */
    object UserAgents {

        private const val pint =
            "Mozilla/5.0 (iPhone; CPU iPhone OS 13_1_3 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148 [Pinterest/iOS]"

        private const val inst = "Mozilla/5.0 (iPhone; CPU iPhone OS 13_3 like Mac OS X) " +
                "AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148 " +
                "Instagram 123.1.0.26.115 (iPhone10,5; iOS 13_3; " +
                "en_US; en-US; scale=2.61; 1080x1920; 190542906)"

        /**
         * Google image search links, meaning google.com plus "&tbm=isch", are checked first, then
         * the hosts in Literals. For the two fb hosts it returns the four-letter string "null",
         * not Kotlin null, so getUserAgentForURL passes that string on instead of genericMobile.
         * Any other URL gives null.
         */
        private fun getUserAgentForURLIfAvailable(sourceUrl: String): String? {
            if (sourceUrl.contains("google.com") && sourceUrl.contains("&tbm=isch"))
                return "Mozilla/5.0 (Linux; Android 9; SM-G960F Build/PPR1.180610.011; wv) " +
                        "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 " +
                        "Chrome/74.0.3729.157 Mobile Safari/537.36"
            if (sourceUrl.contains(Literals.pinHost))
                return pint
            else if (sourceUrl.contains(Literals.instaHost))
                return inst
            else if (sourceUrl.contains(Literals.fbHost) || sourceUrl.contains(Literals.fb_sic_Host))
                return "null"
            return null
        }

        const val genericMobile = "Mozilla/5.0 Mobile"

        val desktop =
            "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.97 Safari/537.36"

        /**
         * Falls back to genericMobile only when no rule matched.
         */
        fun getUserAgentForURL(url: String): String {
            return getUserAgentForURLIfAvailable(url) ?: genericMobile
        }
    }
}
