/*
 * Runs the screen where a link is entered, fetched media appear in a filterable, sortable grid,
 * and selected items are downloaded one queue at a time. A submitted link goes through
 * proceedWithDownload to a posted runnable; fetched items come back as EventBus events and are
 * added through adaptersManager, which owns the grid's adapters, filtering and sorting. Tapped
 * items collect in selections; preDownload checks storage permission, connectivity and free space,
 * then performDownload starts queued items from pendingDownloads as DownloadRequestContainer
 * entries. Each container drives one PRDownloader request, reports progress to whichever grid cell
 * currently shows its item, and on completion or failure removes itself and starts the next one.
 * Event handlers are active only between onStart and onStop, and most view lookups call
 * requireView, so they expect a created view.
 */
package net.zenlarel.socialdownloader.ui.main

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Animatable
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.widget.Toast
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.transition.TransitionManager
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.OnProgressListener
import com.downloader.OnStartOrResumeListener
import com.downloader.PRDownloader
import com.downloader.Progress
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.zenlarel.socialdownloader.MainActivity
import net.zenlarel.socialdownloader.Patterns
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.ToolKt.AsyncUtils
import net.zenlarel.socialdownloader.ToolKt.Companion.getDp
import net.zenlarel.socialdownloader.ToolKt.Companion.shakeView
import net.zenlarel.socialdownloader.ToolKt.Formats
import net.zenlarel.socialdownloader.ToolKt.SortingCriteria
import net.zenlarel.socialdownloader.ToolKt.UserAgents
import net.zenlarel.socialdownloader.Tools
import net.zenlarel.socialdownloader.Tools.DownloadPresenterObject
import net.zenlarel.socialdownloader.data.OptionData
import net.zenlarel.socialdownloader.events.ErrorEvent
import net.zenlarel.socialdownloader.events.FetchProgressEvent
import net.zenlarel.socialdownloader.events.MediaFetchedEvent
import net.zenlarel.socialdownloader.events.PreviewPanelClosedEvent
import net.zenlarel.socialdownloader.events.PreviewRequestEvent
import net.zenlarel.socialdownloader.events.ProgressEvent
import net.zenlarel.socialdownloader.events.WebViewRemoteEvents
import net.zenlarel.socialdownloader.ui.main.adapter.AdaptersManager
import net.zenlarel.socialdownloader.views.AdvancedWebView
import net.zenlarel.socialdownloader.views.AnimatedProgressBar
import net.zenlarel.socialdownloader.views.CircularImageView
import net.zenlarel.socialdownloader.views.FilterImageView
import net.zenlarel.socialdownloader.views.GalleryItem
import net.zenlarel.socialdownloader.views.GlobeIconView
import net.zenlarel.socialdownloader.views.IOnBackPressed
import net.zenlarel.socialdownloader.views.LoadingImageView
import net.zenlarel.socialdownloader.views.MenuShower
import net.zenlarel.socialdownloader.views.PlainCheckableImageView
import net.zenlarel.socialdownloader.views.RoundedTextInputLayout
import net.zenlarel.socialdownloader.views.URLText
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("HasPlatformType", "PropertyName", "PrivatePropertyName")
class MainFragment : Fragment(), IOnBackPressed {
    /**
     * Set when preDownload stops to ask for storage permission, so that a later grant in
     * onRequestPermissionsResult resumes the download without another tap.
     */
    private var hasRequestedDownload: Boolean = false
    /**
     * Duration in milliseconds applied to every add, remove, move and change animation of the
     * media grid.
     */
    private val duration: Long = 150
    /**
     * Recomputed by updateDownloadPanelStatus as "any active container or any pending item"; while
     * true, selection clearing and the sort menu are blocked.
     */
    internal var isDownloading: Boolean = false
    internal var selectionTransitionInProgress: Boolean = false
    internal lateinit var staggeredGridLayoutManager: StaggeredGridLayoutManager
    internal lateinit var gridLayoutManager: GridLayoutManager
    internal val adaptersManager = AdaptersManager()
    /**
     * Active downloads keyed by their item, so lookups and duplicate checks depend on OptionData
     * equality; with maxDownloads at 1 it holds at most one entry when filled through
     * performDownload.
     */
    val downloadRequestContainersHashMap: HashMap<OptionData, DownloadRequestContainer> = HashMap()
    var isStaggeredGridLayoutManager: Boolean = false
    var sortingCriteria: SortingCriteria = SortingCriteria.Default
    /**
     * true means descending; the sort button is checked when the order is ascending.
     */
    var sortingDescending: Boolean = true
        set(value) {
            field = value

            // Syncs the button only when its checked state disagrees with the new value, e.g.
            // value false (ascending) with the button unchecked sets it checked; the adapters are
            // re-sorted on every assignment, even when nothing changed.
            if (requireView().findViewById<PlainCheckableImageView?>(R.id.filter_sort)
                    ?.isChecked != value.not()
            )
                requireView().findViewById<PlainCheckableImageView?>(R.id.filter_sort)
                    ?.setChecked(sortingDescending.not())
            adaptersManager.updateSorting()
        }

    /**
     * Matches a single whitespace character.
     */
    internal val whiteSpace = "\\s".toRegex()
    /**
     * Ordered list of chosen items; setSelection keeps it free of duplicates, and finished or
     * failed downloads remove their item from it.
     */
    val selections = arrayListOf<OptionData>()
    internal val autoTransition = AutoTransition()

    internal val selectionTransitionListener = SelectionTransitionListener(this)
    internal val downloadSelectionClickListener = DownloadSelectionClickListener(this)
    /**
     * Upper bound on simultaneous downloads used by performDownload and startNextDownload.
     */
    private val maxDownloads = 1
    /**
     * Queue of items waiting to download; an item leaves it only when its download completes or
     * fails, so the head is the item in flight.
     */
    internal val pendingDownloads = arrayListOf<OptionData>()
    internal val filterOnClickListener = FilterOnClickListener(this)
    /**
     * Request code that ties the permission request in checkStorage to its result in
     * onRequestPermissionsResult.
     */
    private val storageRequestCode = 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, including the download map and queues, across configuration
        // changes, which is why onCreateView re-derives isDownloading from the map.
        retainInstance = true
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread even when posted from there; the work itself
     * is posted again to the grid's root view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onPreviewRequestEvent(event: PreviewRequestEvent?) {
        requireView().findViewById<RecyclerView?>(R.id.media_rv)
            ?.rootView
            ?.post(PreviewRequestRunnable(this))
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onPreviewPanelClosed(event: PreviewPanelClosedEvent?) {
        requireView().findViewById<RecyclerView?>(R.id.media_rv)
            ?.rootView
            ?.post(PreviewPanelClosedRunnable(this))
    }

    /**
     * POSTING runs the handler on whichever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onPortalClosedEvent(event: WebViewRemoteEvents?) {
        // Events without a type are ignored.
        if (event?.event == null)
            return

        event.event?.let {
            when (it) {
                WebViewRemoteEvents.Events.ClosePortal -> {
                    // Drops adapter work already queued on the shared handler before the items are
                    // cleared, so stale updates do not land on the emptied grid.
                    Tools.UI_THREAD_FOR_ADAPTER.removeCallbacksAndMessages(null)
                    adaptersManager.resetItems()
                    requireView().findViewById<URLText?>(R.id.text_url)
                        ?.post(PortalClosedTextRunnable(requireView().findViewById(R.id.text_url), this))
                }

                // Clears the grid like ClosePortal but leaves the link field alone.
                WebViewRemoteEvents.Events.ClearMediaFiles -> {
                    Tools.UI_THREAD_FOR_ADAPTER.removeCallbacksAndMessages(null)
                    adaptersManager.resetItems()
                }
                else -> {
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onURLChangedEvent(
        event: WebViewRemoteEvents.URLChangedEvent?
    ) {
        if (event?.url.isNullOrEmpty().not() && event?.url != "about:blank" && event?.url?.startsWith(
                "data:"
            )?.not() ?: true
        ) {
            requireView().findViewById<URLText?>(R.id.text_url)?.setText(event?.url)
        } else {
            requireView().findViewById<URLText?>(R.id.text_url)?.setText(null)
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onFetchEvent(event: FetchProgressEvent?) {
        // A null event leaves the field state unchanged.
        event ?: return
        // While fetching, the link field is disabled; it is re-enabled when fetching ends.
        resetUI(event.fetchingInProgress)
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onProgressEvent(event: ProgressEvent?) {
        event ?: return
        requireView().findViewById<AnimatedProgressBar?>(R.id.progress_view)
            ?.setProgress(event.progress)
    }

    /**
     * Posted to the view so the text and the fetch happen after pending layout work; nothing
     * happens when there is no view yet.
     */
    fun loadUrl(savedEditTextValue: String) {
        view?.post(object : Runnable {
            override fun run() {
                requireView().findViewById<URLText>(R.id.text_url)
                    .setText(savedEditTextValue)
                proceedWithDownload()
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onErrorEvent(event: ErrorEvent?) {
        Tools.logBbwi("Error: " + event.toString())
        Toast.makeText(activity, "Error " + event?.error, Toast.LENGTH_LONG).show()
        // Any error re-enables the link field, ending the fetching state.
        resetUI(false)
    }

    override fun onStart() {
        super.onStart()
        // Registration lives between onStart and onStop, so events posted while the fragment is
        // stopped are not received here.
        EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMediaReadyEvent(event: MediaFetchedEvent?) {
        event ?: return
        // Events without an item are dropped before logging.
        event.transportedOptionData ?: return
        event.transportedOptionData?.let {
            Tools.logBbwi("dispatchData mainfragment received " + event.transportedOptionData?.fileName)
            onMediaReadyEvent(it)
        }
    }

    /**
     * Null items are ignored; others are appended through the adapters manager, which decides
     * placement under the current filter and sort.
     */
    fun onMediaReadyEvent(optionData: OptionData?) {
        optionData ?: return
        adaptersManager.addAnItem(optionData)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores every fetched item, the current selection and the link text, and onViewCreated
        // reads them back under the same keys; the link is stored only when non-empty.
        outState.putParcelableArrayList(
            "optionDataArrayList",
            adaptersManager.getMutableListOfAllItems()
        )
        outState.putParcelableArrayList("selectionsArrayList", ArrayList(selections))
        if (requireView().findViewById<URLText?>(R.id.text_url)?.text.isNullOrEmpty().not())
            outState.putString(
                "urlEditTextValue",
                requireView().findViewById<URLText?>(R.id.text_url)?.text.toString()
            )
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_main, container, false)
        // RootOutlineRunnable is posted so it runs after the inflated view is attached and laid
        // out.
        view.post(
            RootOutlineRunnable(
                view
            )
        )
        // With a retained instance, downloads may still be running when the view is recreated; the
        // flag is raised from the active map but never lowered here.
        if (isDownloading.not())
            isDownloading = downloadRequestContainersHashMap.isNotEmpty()
        return view
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        super.onViewCreated(root, savedInstanceState)

        val linkDrawable = ContextCompat.getDrawable(root.context, R.drawable.ic_link)
        val globeDrawable = ContextCompat.getDrawable(root.context, R.drawable.ic_globe)
        val searchDrawable = ContextCompat.getDrawable(root.context, R.drawable.ic_round_search_24)

        requireView().findViewById<URLText?>(R.id.text_url)?.apply {
            typeface = ResourcesCompat.getFont(root.context, R.font.opensans)

            addTextChangedListener(object : TextWatcher {
                // Picks the leading icon from the text: empty gives the link icon, a valid URL the
                // globe, anything else the search icon.
                override fun afterTextChanged(editable: Editable?) {
                    // keep the icon while its animation runs on an unfocused field
                    if ((requireView().findViewById<URLText?>(R.id.text_url)
                            ?.isFocused == false
                        && requireView()
                            .findViewById<GlobeIconView?>(R.id.leadingIcon)
                            ?.drawable is Animatable
                        && (requireView()
                            .findViewById<GlobeIconView?>(R.id.leadingIcon)?.drawable as Animatable)
                            .isRunning).not()
                    ) {
                        // Skipped while the field is focused or while the icon's animation is
                        // running.
                        requireView()
                            .findViewById<GlobeIconView?>(R.id.leadingIcon)
                            ?.setImageDrawable(
                                when {
                                    editable.isNullOrEmpty() -> linkDrawable
                                    canProceedWithDownload() -> globeDrawable
                                    else -> searchDrawable
                                }
                            )
                    }
                    // The cursor is shown only when there is text.
                    requireView().findViewById<URLText?>(R.id.text_url)
                        ?.setCursorVisible(
                            editable.isNullOrEmpty().not()
                        )
                }

                override fun beforeTextChanged(
                    charSequence: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    // Any edit clears the error set by shakeTextField.
                    requireView().findViewById<URLText?>(R.id.text_url)?.setError(
                        null
                    )
                }

                override fun onTextChanged(
                    charSequence: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // The trailing icon appears only when the field has text.
                    activity?.onUserInteraction()
                    requireView().findViewById<CircularImageView>(R.id.trailingIcon)
                        .visibility =
                        if (charSequence.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
                }
            }
            )
            onFocusChangeListener = object : View.OnFocusChangeListener {
                // Moves the MotionLayout to the focused bar on focus; on losing focus it goes back
                // to the start state when the field is empty, or to the media panel when it has
                // text.
                override fun onFocusChange(changedView: View?, hasFocus: Boolean) {
                    requireView().findViewById<URLText?>(R.id.text_url)
                        ?.setCursorVisible(
                            (hasFocus && requireView().findViewById<URLText?>(R.id.text_url)
                                ?.text.isNullOrEmpty()
                                .not())
                        )
                    val empty =
                        requireView().findViewById<URLText?>(R.id.text_url)
                            ?.text
                            .isNullOrEmpty()
                    requireView().findViewById<MotionLayout?>(R.id.motionLayout)?.apply {
                        transitionToState(
                            if (hasFocus) R.id.focused_bar else
                                if (empty) R.id.start else R.id.media_panel_shown
                        )
                        // UpdateStateRunnable is posted so it runs after the transition request is
                        // handled.
                        post(UpdateStateRunnable(this))
                    }
                }
            }

            // Every editor action, not only Done, starts the fetch, and returning true consumes
            // it.
            setOnEditorActionListener { _, _, _ ->
                proceedWithDownload()
                true
            }
            imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_FULLSCREEN
        }

        // Uses the whole display width, not the fragment's width.
        val displayWidth = Resources.getSystem().displayMetrics.widthPixels
        // At least three columns; otherwise as many as fit at getDp(120f) each, e.g. if
        // getDp(120f) yields 360 px, a 1440 px display gives 4 columns and a 720 px one still
        // gives 3.
        val grid_columns =
            max(3, (displayWidth / getDp(120f)).toInt())
        // Both layout managers are built once; the grid one is used first and
        // StaggeredToggleClickListener can switch between them.
        gridLayoutManager = GridLayoutManager(context, grid_columns)
        staggeredGridLayoutManager =
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        requireView().findViewById<RecyclerView?>(R.id.media_rv)?.apply {
            setHasFixedSize(true)
            layoutManager = gridLayoutManager

            // Hands the grid to the adapters manager, which then controls its adapter.
            adaptersManager.recyclerView = this

            val animator = DefaultItemAnimator()
            // Change animations are off so that rebinding a cell does not cross-fade it.
            animator.supportsChangeAnimations = false
            animator.addDuration = duration
            animator.removeDuration = duration
            animator.moveDuration = duration
            animator.changeDuration = duration
            itemAnimator = animator

            // The decoration is built with the same column count as the grid layout manager.
            addItemDecoration(
                GridSpacingDecoration(
                    grid_columns,
                    resources.getDimensionPixelSize(R.dimen.grid_spacing),
                    false
                )
            )
            // MainGridSelector receives the column count as well as the grid and this fragment.
            addOnItemTouchListener(
                MainGridSelector(
                    requireView().findViewById(R.id.media_rv),
                    this@MainFragment, grid_columns
                )
            )
        }

        // One cell's height plus the handle minus the grid spacing, e.g. 1080 px width, 3 columns,
        // 40 px handle and 8 px spacing gives 360 + 40 − 8 = 392.
        val item_height =
            displayWidth / grid_columns + resources.getDimension(R.dimen.handle_height) - resources.getDimension(
                R.dimen.grid_spacing
            )
        // Fails with an exception if the motion layout, the constraint set or the media_panel
        // constraint cannot be found.
        val layout = requireView().findViewById<MotionLayout?>(R.id.motionLayout)
            ?.getConstraintSet(R.id.media_panel_shown)
            ?.getConstraint(R.id.media_panel)?.layout!!
        // Sizes the partly shown media panel so it shows exactly one row.
        layout.heightDefault = item_height.toInt()
        layout.mHeight = item_height.toInt()

        val bottomMarginFull =
            requireView().findViewById<MotionLayout>(R.id.motionLayout)
                .getConstraintSet(R.id.media_panel_fully_shown).getConstraint(R.id.no_files_tip).layout
        // Moves the no-files tip up by one row's height in the fully shown state.
        bottomMarginFull.bottomMargin = item_height.toInt()

        root.post { TransitionManager.beginDelayedTransition(root as ViewGroup, OnViewCreatedTransition()) }
        // Receives the computed row height for its work after layout.
        root.post(ViewCreatedRunnable(this, root, item_height.toInt()))
        root.findViewById<PlainCheckableImageView?>(R.id.change_grid)?.apply {
            setOnClickListener(StaggeredToggleClickListener(this, this@MainFragment))
        }

        val sortButton = root.findViewById<PlainCheckableImageView>(R.id.filter_sort)
        val anchored = true
        // The sort sheet offers time, size and default criteria plus a direction toggle.
        val showSheetMenu =
            MenuShower(
                sortButton,
                "Sort by",
                R.menu.sort,
                object : MenuItem.OnMenuItemClickListener {

                    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                        // While downloading, any menu choice is turned into a click on the
                        // download mask instead of changing the sort.
                        if (isDownloading.not())
                            when (menuItem.itemId) {
                                // Sorting by time passes the inverted button state, while size and
                                // default pass it unchanged; setSorting only uses it when the
                                // criterion changes.
                                R.id.sort_time -> this@MainFragment.setSorting(
                                    SortingCriteria.ByTime,
                                    sortButton.isChecked.not()
                                )
                                R.id.sort_size -> this@MainFragment.setSorting(
                                    SortingCriteria.BySize,
                                    sortButton.isChecked
                                )
                                R.id.sort_default -> this@MainFragment.setSorting(
                                    SortingCriteria.Default,
                                    sortButton.isChecked
                                )
                                R.id.sort_ascending_descending -> {
                                    // Toggling the button first, then assigning the opposite of
                                    // its new state, keeps button and field in agreement, e.g.
                                    // checked becomes unchecked and descending becomes true.
                                    sortButton.toggle()
                                    this@MainFragment.sortingDescending =
                                        !sortButton.isChecked
                                }
                            }
                        else
                            requireView().findViewById<View?>(R.id.download_mask)
                                ?.performClick()
                        return true
                    }
                },
                anchored
            )

        sortButton.setOnCheckedChangeListener(SortOrderCheckedChangeListener(showSheetMenu))

        // Restores items, selection and link text after the view is laid out, using the keys
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            val savedOptionDataList =
                savedInstanceState.getParcelableArrayList<OptionData>("optionDataArrayList")
            val selections =
                savedInstanceState.getParcelableArrayList<OptionData>("selectionsArrayList")
            root.post(RestoreStateRunnable(this, selections, savedOptionDataList, savedInstanceState))
        }
        requireView().findViewById<MotionLayout>(R.id.motionLayout)
            .addTransitionListener(MotionTransitionListener())
        // AnrWatchdogStarter runs one second after the view is created.
        view?.postDelayed(AnrWatchdogStarter, 1000)
    }

    override fun onDestroy() {
        // Cancels the two coroutine scopes held in AsyncUtils, stopping any fetching jobs launched
        // in them.
        AsyncUtils.fetchingJobsCoroutineScope.cancel()
        AsyncUtils.UIFetchingCoroutineScope.cancel()
        super.onDestroy()
    }

    /**
     * Choosing the current criterion again flips the direction, e.g. ByTime descending then ByTime
     * again gives ascending; choosing a new criterion sets it and takes the direction from
     * isChecked.
     */
    private fun setSorting(sortingCriteria: SortingCriteria, isChecked: Boolean) {
        if (sortingCriteria == this.sortingCriteria)
            sortingDescending = sortingDescending.not()
        else {
            this.sortingCriteria = sortingCriteria
            sortingDescending = isChecked
        }
    }

    /**
     * Without a view this does nothing; otherwise it opens the media panel if it is not already
     * shown and posts the fetch so it runs after that request.
     */
    internal fun proceedWithDownload() {
        view ?: return
        if (requireView().findViewById<MotionLayout?>(R.id.motionLayout)
                ?.currentState != R.id.media_panel_shown
        )
            requireView().findViewById<MotionLayout?>(R.id.motionLayout)
                ?.transitionToState(R.id.media_panel_shown)
        requireView().findViewById<URLText?>(R.id.text_url)
            ?.post(
                ProceedWithDownloadRunnable(
                    requireView().findViewById(R.id.text_url),
                    this@MainFragment
                )
            )
    }


    @Suppress("HasPlatformType")
    private fun canProceedWithDownload(
    ): Boolean {
        if (view == null)
            return false
        // Returns false without a view or field, false for empty text, and otherwise true when the
        // text matches the app's URL pattern or URLUtil accepts it.
        return requireView().findViewById<URLText?>(R.id.text_url)?.let { urlText ->
            (urlText.text ?: "".trim().replace(whiteSpace, "")).toString().let {
                if (TextUtils.isEmpty(it))
                    false
                else {
                    Patterns.WEB_URL_Pattern.matcher(it).matches() || URLUtil.isValidUrl(it)
                }
            }
        } ?: false
    }

    /**
     * true disables the link field for clicks, activation and input; false enables it again.
     */
    private fun resetUI(fetchingInProgress: Boolean) {
        requireView().findViewById<URLText>(R.id.text_url).isClickable = fetchingInProgress.not()
        requireView().findViewById<URLText>(R.id.text_url).isActivated = fetchingInProgress.not()
        requireView().findViewById<URLText>(R.id.text_url).isEnabled = fetchingInProgress.not()
    }

    /**
     * The error shows on the field and clears on the next edit.
     */
    internal fun shakeTextField(error: String?) {
        requireView().findViewById<URLText>(R.id.text_url).error = error
        shakeView(requireView().findViewById<RoundedTextInputLayout?>(R.id.textInputLayout))
    }

    @Suppress("PropertyName")
    override fun onBackPressed(): Boolean {
        val webView = view?.findViewById<AdvancedWebView>(R.id.webView)

        if (requireView().findViewById<MotionLayout?>(R.id.motionLayout)
                ?.currentState == R.id.media_panel_fully_shown
        ) {
            requireView().findViewById<RecyclerView?>(R.id.media_rv)?.scrollToPosition(0)
            requireView().findViewById<MotionLayout?>(R.id.motionLayout)
                ?.transitionToState(R.id.media_panel_shown)
            // updateState is posted so it runs after the transition request.
            requireView().findViewById<MotionLayout?>(R.id.motionLayout)
                ?.post(object : Runnable {
                    override fun run() {
                        requireView().findViewById<MotionLayout?>(R.id.motionLayout)
                            ?.updateState()
                    }
                })
            return true
        } else
            if (requireView().findViewById<MotionLayout>(R.id.motionLayout).currentState != R.id.start) {
                if (webView?.canGoBack() == true) {
                    webView.goBack()
                } else
                    EventBus.getDefault()
                        .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.ClosePortal))
                return true
            } else
                return false
    }

    /**
     * Sums the known sizes of selected items, e.g. 100, unknown and 250 bytes give 350; unknown
     * sizes add nothing.
     */
    internal fun getCumulativeSizeFromSelection(): Long {
        var size = 0L
        selections.forEach {
            it.size?.let { value ->
                size += value
            }
        }
        return size
    }

    internal fun resetSelection() {
        // The selection cannot be cleared while downloads are running; the clear button is shaken
        // instead.
        if (isDownloading) {
            shakeView(requireView().findViewById<MaterialTextView?>(R.id.clear_selection))
        } else {
            selections.clear()
            requireView().findViewById<RecyclerView?>(R.id.media_rv)?.apply {
                // Only attached GalleryItem children are unchecked directly; the data-set change
                // makes the rest rebind.
                children.forEach {
                    if (it is GalleryItem)
                        if (it.isChecked)
                            it.isChecked = false
                }
                adapter?.notifyDataSetChanged()

                post(object : Runnable {
                    override fun run() {
                        updateClearSelectionButtonVisibility()
                    }
                })
            }
        }
    }

    /**
     * Does nothing without a view; ClearSelectionUpdater is posted to run after pending layout
     * work.
     */
    internal fun updateClearSelectionButtonVisibility() {
        view ?: return
        requireView().post(
            ClearSelectionUpdater(this@MainFragment)
        )
    }

    override fun onResume() {
        super.onResume()
        // Rebinds every cell on resume.
        adaptersManager.currentAdapter.notifyDataSetChanged()
    }

    /**
     * deselect false adds the item if it is absent; deselect true removes it. Either way the clear
     * button is refreshed.
     */
    fun setSelection(item: OptionData, deselect: Boolean) {
        if (deselect.not()) {
            if (selections.contains(item).not())
                selections.add(item)
        } else
            selections.remove(item)

        updateClearSelectionButtonVisibility()
    }

    @Suppress("NestedLambdaShadowedImplicitParameter")
    fun resetExtensionBadge() {
        requireView().findViewById<FilterImageView>(R.id.filter_picture).setChecked(false)
        requireView().findViewById<FilterImageView>(R.id.filter_video).setChecked(false)
        requireView().findViewById<FilterImageView>(R.id.filter_music).setChecked(false)
        requireView().findViewById<FilterImageView>(R.id.filter_picture).setCount(0)
        requireView().findViewById<FilterImageView>(R.id.filter_video).setCount(0)
        requireView().findViewById<FilterImageView>(R.id.filter_music).setCount(0)
        requireView().findViewById<RecyclerView?>(R.id.media_rv)?.adapter = null
    }

    @Suppress("NestedLambdaShadowedImplicitParameter")
    fun updateExtensions(picturesCount: Int, videosCount: Int, audioCount: Int) {
        if (picturesCount == 0 && videosCount == 0 && audioCount == 0) {
            resetExtensionBadge()
            return
        }

        val hasImage = picturesCount > 0
        val hasVideo = videosCount > 0
        val hasAudio = audioCount > 0

        requireView().findViewById<FilterImageView?>(R.id.filter_picture)?.setCount(
            picturesCount
        )
        requireView().findViewById<FilterImageView?>(R.id.filter_video)?.setCount(videosCount)
        requireView().findViewById<FilterImageView?>(R.id.filter_music)?.setCount(audioCount)
        requireView().findViewById<FilterImageView?>(R.id.filter_picture)?.setChecked(
            hasImage
        )
        requireView().findViewById<FilterImageView?>(R.id.filter_video)?.setChecked(
            hasVideo
        )
        requireView().findViewById<FilterImageView?>(R.id.filter_music)?.setChecked(
            hasAudio
        )

        var filterType = adaptersManager.filterExtension

        // With no current filter the first type present wins in the order image, video, audio,
        // e.g. counts 0, 5, 2 pick video; an existing filter is kept even if its count is zero.
        when {
            filterType == null ->
                if (hasImage) filterType = Formats.FormatTypes.image
                else
                    if (hasVideo) filterType = Formats.FormatTypes.video
                    else
                        if (hasAudio) filterType = Formats.FormatTypes.audio
        }

        when (filterType) {
            Formats.FormatTypes.image -> {
                requireView().findViewById<FilterImageView?>(R.id.filter_picture)?.setSelected(true)
                requireView().findViewById<FilterImageView?>(R.id.filter_video)?.setSelected(false)
                requireView().findViewById<FilterImageView?>(R.id.filter_music)?.setSelected(false)
            }
            Formats.FormatTypes.video -> {
                requireView().findViewById<FilterImageView?>(R.id.filter_picture)?.setSelected(false)
                requireView().findViewById<FilterImageView?>(R.id.filter_video)?.setSelected(true)
                requireView().findViewById<FilterImageView?>(R.id.filter_music)?.setSelected(false)
            }
            Formats.FormatTypes.audio -> {
                requireView().findViewById<FilterImageView?>(R.id.filter_picture)?.setSelected(false)
                requireView().findViewById<FilterImageView?>(R.id.filter_video)?.setSelected(false)
                requireView().findViewById<FilterImageView?>(R.id.filter_music)?.setSelected(true)
            }
            else -> {
                requireView().findViewById<FilterImageView?>(R.id.filter_picture)?.setSelected(false)
                requireView().findViewById<FilterImageView?>(R.id.filter_video)?.setSelected(false)
                requireView().findViewById<FilterImageView?>(R.id.filter_music)?.setSelected(false)
            }
        }

        // The filter is reassigned only when it changes or no adapter is attached, e.g. after
        // resetExtensionBadge; when both hold the same value, assigning again is skipped.
        if ((filterType != null && adaptersManager.filterExtension != filterType)
            || requireView().findViewById<RecyclerView?>(R.id.media_rv)?.adapter == null
        )
            adaptersManager.filterExtension = filterType
    }

    internal fun updateDownloadPanelStatus() {
        if (view == null)
            return
        // Active containers or queued items count as downloading; the status icon and button
        // follow this flag.
        isDownloading =
            downloadRequestContainersHashMap.isNotEmpty() || pendingDownloads.isNotEmpty()

        requireView().findViewById<LoadingImageView?>(R.id.downloading_icon_status)
            ?.setLoading(isDownloading)
        if (isDownloading)
            // The label shows the queue size, which includes the item in flight.
            requireView().findViewById<MaterialTextView?>(R.id.download_all_button)?.text =
                "%s remaining".format(
                    pendingDownloads.size
                )
        else {
            // When nothing is downloading, the button falls back to its selection-based state.
            updateClearSelectionButtonVisibility()
        }
    }

    /**
     * Replaces the whole selection with this one item and takes the external path of preDownload;
     * null does nothing.
     */
    fun downloadExternal(optionData: OptionData?) {
        if (null != optionData) {
            selections.clear()
            selections.add(optionData)
            preDownload(true)
        }
    }

    internal fun preDownload(externalInstance: Boolean = false) {
        // Without permission, checkStorage has already asked for it; the flag lets the result
        // callback resume.
        if (checkStorage().not()) {
            hasRequestedDownload = true
            return
        }
        hasRequestedDownload = false

        if (Tools.isConnected(context).not()) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_LONG).show()
            return
        }
        val saveFolder = Tools.getDownloadFolder()
        val path = saveFolder.path
        val stat = StatFs(path)
        val availableBytes = stat.availableBytes

        // Stops when the selection's known total reaches or exceeds the free bytes of the download
        // folder's volume.
        if (getCumulativeSizeFromSelection() >= availableBytes) {
            Toast.makeText(context, "Not enough storage on device", Toast.LENGTH_LONG).show()
            return
        }

        // The external path hands the first selected item to AdvancedWebView.handleDownload and
        // clears the selection, bypassing the queue.
        if (externalInstance) {
            Toast.makeText(context, "Downloading", Toast.LENGTH_SHORT).show()

            val optionData = selections[0]
            AdvancedWebView.handleDownload(context, optionData.mediaUrl, selections[0].fileName)
            selections.clear()
        } else {
            view?.post(object : Runnable {
                override fun run() {
                    if (activity is MainActivity)
                        (activity as MainActivity).prepareAd()
                }
            })
            // Otherwise the ad is prepared on the view's next pass and preDownloadAction runs in
            // the UI fetching scope.
            AsyncUtils.UIFetchingCoroutineScope.launch { preDownloadAction() }
        }
    }

    internal fun performDownload() {
        // Starts the head of the queue when there is room, e.g. with maxDownloads 1 and no active
        // container, only pendingDownloads[0] starts; items already in the map are skipped by
        // download.
        if (pendingDownloads.size > 0) {
            val allowedMaxParallels = maxDownloads - downloadRequestContainersHashMap.size
            if (allowedMaxParallels <= 0)
                return
            for (i in 0..(min(allowedMaxParallels, pendingDownloads.size) - 1))
                download(pendingDownloads[i])
        } else {
            adaptersManager.currentAdapter.notifyDataSetChanged()
            if (activity is MainActivity)
                (activity as MainActivity).scheduleAd()
        }
        updateDownloadPanelStatus()
    }

    /**
     * Posts a preview request for the item before or after this one in the current adapter's list;
     * unknown or destroyed items are ignored, and the list ends show a toast instead.
     */
    fun requestPreviewForAdjacentEntry(optionData: OptionData?, next: Boolean) {
        if (optionData == null || optionData.isDestroyed)
            return
        try {
            val items = adaptersManager.currentAdapter.itemsList()
            val indexOf = items.indexOf(optionData)
            if (indexOf == -1)
                return
            val adjacentIndex = if (next) indexOf + 1 else indexOf - 1
            if (adjacentIndex < 0 || adjacentIndex >= items.size) {
                Tools.UI_THREAD.post(object : Runnable {
                    override fun run() {
                        Toast.makeText(context, "Reached the end", Toast.LENGTH_SHORT).show()
                    }
                })
                return
            }

            val adjacentItem = items[adjacentIndex]
            EventBus.getDefault()
                .post(PreviewRequestEvent.getInstance(adjacentItem))
        } catch (exep: Exception) {
            exep.printStackTrace()
        }

    }

    /**
     * Returns false when the fragment is detached; below Android M the install-time grant
     * suffices; otherwise a missing grant starts a request and returns false, and the answer
     * arrives in onRequestPermissionsResult.
     */
    private fun checkStorage(): Boolean {
        if (context == null || isAdded.not())
            return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true
        if (ContextCompat.checkSelfPermission(requireContext(), WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf<String>(WRITE_EXTERNAL_STORAGE),
                storageRequestCode
            )
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == storageRequestCode) {
            // A grant resumes only a download that was stopped for permission, and it resumes
            // through the non-external path.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (hasRequestedDownload)
                    preDownload()
            } else {
                if (isAdded && context != null) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle("Storage access denied")
                        .setMessage("Please give this app access to storage to be able to download media files to this device")
                        .setNegativeButton(
                            resources.getString(android.R.string.cancel),
                            DismissClickListener
                        )
                        .setPositiveButton(
                            "Try again"
                        ) { dialogInterface: DialogInterface, i: Int -> checkStorage() }.show()
                }
            }
        }
    }

    /**
     * Ignores null and items already downloading; creating the container starts the transfer, and
     * the cell currently showing the item, if any, becomes its presenter.
     */
    private fun download(data: OptionData?) {
        if (data == null || downloadRequestContainersHashMap[data] != null)
            return
        val index = adaptersManager.currentAdapter.itemsList().indexOf(data)
        // Throws when the item is not in the current adapter's list.
        if (index < 0)
            throw IllegalArgumentException("Index is -1 but the item is already added to recyclerview")
        val holder =
            requireView().findViewById<RecyclerView>(R.id.media_rv)
                .findViewHolderForAdapterPosition(index)
        downloadRequestContainersHashMap[data] =
            DownloadRequestContainer(data, holder?.itemView)
    }

    /**
     * Lets a newly bound cell show the progress of a download already running for its item.
     */
    fun bindDownloadPresenterIfAvailable(optionData: OptionData, galleryItem: GalleryItem) {
        val requestContainer = downloadRequestContainersHashMap[optionData]
        requestContainer?.bindPresenterView(galleryItem)
    }

    /**
     * Detaches a view from the first container that refers to it, so a recycled cell stops
     * receiving another item's progress.
     */
    fun clearViewDownloadRequestContainer(view: View?) {
        view ?: return
        for (container in downloadRequestContainersHashMap.values) {
            if (container.clearPresenterViewReference(view))
                break
        }
    }

    @Suppress("NestedLambdaShadowedImplicitParameter")
    inner class DownloadRequestContainer(private val data: OptionData, initialView: View?) :
        OnProgressListener, OnDownloadListener, OnStartOrResumeListener {
        /**
         * Last reported progress, kept so a cell bound later can jump to the current percentage;
         * cleared on completion and on error.
         */
        private var progress: Progress? = null
        private var presenterView: WeakReference<DownloadPresenterObject?>? = null

        init {
            // Only a view that implements DownloadPresenterObject becomes the presenter.
            if (initialView is DownloadPresenterObject)
                bindPresenterView(initialView)

            var destination = Tools.getDownloadFile(data)
            // An existing file at the target path is not reused; Tools.getFileName supplies the
            // destination used instead.
            if (destination.exists()) {

                if (destination.isFile)
                    destination = Tools.getFileName(destination)
            }
            // The request is built with the desktop user agent and this container as start,
            // progress and download listener.
            PRDownloader.download(data.mediaUrl, destination.parent, destination.name)
                .setUserAgent(UserAgents.desktop)
                .build()
                .setOnStartOrResumeListener(this)
                .setOnProgressListener(this)
                .start(this)
        }

        /**
         * Returns true only when the given view is the attached presenter, so the caller can stop
         * at the first match.
         */
        fun clearPresenterViewReference(view: View): Boolean {
            if (hasPresenterView() && presenterView?.get() == view) {
                clearReference()
                return true
            }

            return false
        }

        private fun clearReference() {
            if (presenterView != null && presenterView?.get() != null)
                presenterView?.clear()
        }

        /**
         * Any previous reference is cleared first; a null view leaves the container with no
         * presenter.
         */
        fun bindPresenterView(attachedView: DownloadPresenterObject?) {
            clearReference()
            attachedView ?: return
            presenterView = WeakReference(attachedView)
            // When progress is already known, the new cell is set to zero and then to the current
            // fraction.
            if (progress != null && hasPresenterView()) {
                attachedView.onDownloadProgress(0f)
                attachedView.onDownloadProgress(getPercentage(progress))
            }
        }

        /**
         * A presenter counts only while its reference is alive and the view is attached to a
         * window.
         */
        private fun hasPresenterView(): Boolean {
            return presenterView?.get()?.isAttachedToWindow == true
        }

        override fun onProgress(progress: Progress) {
            // Progress is stored even with no presenter, so a later bind can show it.
            this.progress = progress
            if (hasPresenterView())
                presenterView?.get()?.onDownloadProgress(getPercentage(progress))
            else
                Tools.logBbwi("Download " + data.mediaUrl + " Progress: " + progress)
        }

        override fun onDownloadComplete() {
            if (hasPresenterView()) {
                presenterView?.get()?.onDownloadProgress(1.0f)
            }
            progress = null
            // Finished items leave the selection whether or not the file is found.
            selections.remove(data)

            // Success counts only when the file exists; otherwise the download goes through
            // onError with a null error, which fails the cell without posting an ErrorEvent.
            if (Tools.downloadFileExists(data)) {
                if (hasPresenterView())
                    presenterView?.get()?.onDownloadCompleted()
                else
                    Tools.logBbwi("Download onDownloadComplete")

                // Removal from the map and queue comes before starting the next download so that
                // the slot is free and the same item is not picked again.
                downloadRequestContainersHashMap.remove(data)
                pendingDownloads.remove(data)
                updateDownloadPanelStatus()
                startNextDownload()
            } else
                onError(null)
        }

        /**
         * Fails the cell, drops the item from selection, map and queue, and refreshes the panel
         * before the next download starts.
         */
        override fun onError(error: Error?) {
            progress = null
            selections.remove(data)
            if (hasPresenterView())
                presenterView?.get()?.onDownloadFailed()
            downloadRequestContainersHashMap.remove(data)
            pendingDownloads.remove(data)
            updateDownloadPanelStatus()

            if (error != null) {

                // Prefers the connection exception's message, then the server's message, then a
                // fixed fallback.
                val message = if (error.isConnectionError)
                    error.connectionException?.message ?: "Connection error"
                else
                    if (error.isServerError)
                        error.serverErrorMessage ?: "Server error"
                    else "Unknown error"

                EventBus.getDefault()
                    .post(ErrorEvent(message + "\nFor option data:" + data))
            }

            startNextDownload()
        }

        /**
         * Fraction from 0 to 1, e.g. 512 of 2048 bytes gives 0.25; no progress gives 0.
         */
        private fun getPercentage(progress: Progress?): Float {
            return if (progress == null)
                0f
            else
                progress.currentBytes.toFloat() / progress.totalBytes
        }

        /**
         * Continues the queue only when fewer than maxDownloads are active.
         */
        private fun startNextDownload() {
            if (downloadRequestContainersHashMap.size < maxDownloads)
                performDownload()
        }

        override fun onStartOrResume() {
            //scroll to it
            requireView().findViewById<RecyclerView?>(R.id.media_rv)?.scrollToPosition(
                adaptersManager.currentAdapter.itemsList().indexOf(data)
            )
            // Refreshes the panel so the remaining-count label includes this download.
            updateDownloadPanelStatus()
        }
    }

    companion object {
        /**
         * Volatile plus the lock makes getInstance create at most one fragment, even with
         * concurrent first calls.
         */
        @Volatile
        private var instance: MainFragment? = null

        @JvmStatic
        fun getInstance(): MainFragment =
            instance ?: synchronized(this) {
                instance ?: initialize().also { instance = it }
            }

        private fun initialize(): MainFragment {
            return MainFragment()
        }

    }

}
