package net.zenlarel.socialdownloader.ui.main.adapter

import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.google.android.material.transition.MaterialSharedAxis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.zenlarel.socialdownloader.SerialExecutor
import net.zenlarel.socialdownloader.ToolKt
import net.zenlarel.socialdownloader.ToolKt.Companion.UI
import net.zenlarel.socialdownloader.ToolKt.Formats.FormatTypes
import net.zenlarel.socialdownloader.ToolKt.Formats.FormatTypes.*
import net.zenlarel.socialdownloader.Tools
import net.zenlarel.socialdownloader.data.OptionData
import net.zenlarel.socialdownloader.ui.main.MainFragment

class AdaptersManager {
    private val interpolatorSlow =
        ToolKt.fastOutReallySlowInInterpolator
    var recyclerView: RecyclerView? = null
        set(value) {
            field = value
            // An adapter that is already attached is never replaced here; only a RecyclerView
            // without one gets the current adapter.
            if (value != null && value.adapter == null)
                value.adapter = currentAdapter
        }
    var filterExtension: FormatTypes? = null
        set(value) {
            field = value
            recyclerView?.let {
                // Positions of the filters decide the slide direction of the transition
                val nbOfNewFilter: Int = when (value) {
                    video -> 1
                    audio -> 2
                    else -> 0
                }
                val newAdapter = when (value) {
                    video -> videosAdapter
                    audio -> audioAdapter
                    image -> picturesAdapter
                    else -> picturesAdapter
                }
                // Maps the adapter now shown to its filter slot, with -1 when none is attached.
                // Comparing this with nbOfNewFilter decides whether the slide goes forward or backward.
                val nbOfCurrentFilter =
                    if (it.adapter == picturesAdapter) 0 else if (it.adapter == videosAdapter) 1 else if (it.adapter == audioAdapter) 2 else -1
                // Picking the filter that is already shown only refreshes the data. No transition
                // is started.
                if (it.adapter != null && nbOfCurrentFilter == nbOfNewFilter) {
                    it.adapter?.notifyDataSetChanged()
                    return@let
                }
                val createdAnimation: Transition =
                    MaterialSharedAxis(MaterialSharedAxis.X, nbOfNewFilter > nbOfCurrentFilter).apply {
                        this.interpolator = interpolatorSlow
                        duration = 700
                        addListener(getTransitionListener())
                    }
                TransitionManager.beginDelayedTransition(it, createdAnimation)

                // With a null filter, nbOfNewFilter is 0, yet the pictures adapter may already be shown.
                // The transition still runs, but the adapter is not swapped.
                if (newAdapter == it.adapter && it.adapter != null) return@let
                // The list is hidden while the adapter is swapped and shown again after 100 ms.
                // The transition-end listener also restores visibility, alpha and translation.
                it.visibility = INVISIBLE
                it.adapter = newAdapter
                it.postDelayed({ it.visibility = VISIBLE }, 100)
            }
        }

    internal val backgroundItemList: ArrayList<OptionData> = ArrayList()

    internal val picturesAdapter = object : GenericGridAdapter() {
        // Each adapter accepts only its own format type and quietly drops null and mismatched
        // items.
        override fun addAnItem(itemToAdd: OptionData?) {
            val addable = itemToAdd?.formatType == FormatTypes.image
            if (addable)
                super.addAnItem(itemToAdd)
        }
    }
    internal val videosAdapter = object : GenericGridAdapter() {
        override fun addAnItem(itemToAdd: OptionData?) {
            val addable = itemToAdd?.formatType == FormatTypes.video
            if (addable)
                super.addAnItem(itemToAdd)
        }
    }
    internal val audioAdapter = object : GenericGridAdapter() {
        override fun addAnItem(itemToAdd: OptionData?) {
            val addable = itemToAdd?.formatType == FormatTypes.audio
            if (addable)
                super.addAnItem(itemToAdd)
        }
    }
    val currentAdapter: GenericGridAdapter
        get() {
            return when (filterExtension) {
                video -> videosAdapter
                audio -> audioAdapter
                else -> picturesAdapter
            }
        }

    fun resetItems() {
        backgroundItemList.clear()
        picturesAdapter.resetItems()
        videosAdapter.resetItems()
        audioAdapter.resetItems()
        updateExtensions()
    }

    /**
     * Returns a copy, so callers can change it without touching the backing list.
     */
    fun getMutableListOfAllItems(): ArrayList<OptionData> = arrayListOf<OptionData>().apply {
        addAll(backgroundItemList)
    }

    private fun addItemInternal(item: OptionData) {
        // Runs on the UI thread, where the lists and the adapters are read and reset, so adds from
        // every thread and every AdaptersManager instance share one queue. The duplicate check and
        // the insert below therefore see backgroundItemList in the order items arrived.
        ToolKt.AsyncUtils.onUiThread {
            // Duplicates are found through OptionData equality. A match is never added again; it
            // can only move its larger size and URL onto the entry already stored.
            backgroundItemList.indexOf(item).takeIf { it != -1 }?.let {
                backgroundItemList[it].apply {
                    // The stored entry is upgraded only when both sizes are known and the new one
                    // is strictly larger, e.g. 2048 over 1024. If either size is null, the first
                    // item seen is kept.
                    if (item.size != null && size != null && item.size!! > size!!) {
                        highResURL = item.fetchedUrl
                        size = item.size
                        return@apply
                    }
                }
            } ?: run {
                ToolKt.blackList.forEach {
                    if (item.fetchedUrl.contains(it)) {
                        Tools.logBbwi("dispatchData adapter item is blacklisted: ${item.fileName}")
                        // Returning from the block skips the badge update as well, since nothing
                        // was added.
                        return@onUiThread
                    }
                }
                if (item.formatType == UNKNOWN) {
                    // Marked destroyed so that a later addAnItem with the same object is rejected
                    // before it reaches the queue.
                    item.isDestroyed = true
                    Tools.logBbwi("dispatchData adapter item doesn't have a format: ${item.fileName}")
                    return@onUiThread
                }
                Tools.logBbwi("dispatchData adapter added ${item.fileName}")
                // The item is stored in the master list before being routed, so
                // getMutableListOfAllItems also sees items whose adapter refuses them.
                backgroundItemList.add(item)
                when (item.formatType) {
                    image -> picturesAdapter.addAnItem(item)
                    video -> videosAdapter.addAnItem(item)
                    audio -> audioAdapter.addAnItem(item)
                    FormatTypes.UNKNOWN -> {}
                    null -> {}
                }
            }
            // Badge counts are read from the adapters. The update is posted to the UI dispatcher,
            // so it runs after the adds already queued there.
            ToolKt.AsyncUtils.UIFetchingCoroutineScope.launch(Dispatchers.UI) { updateExtensions() }
        }
    }

    fun addAnItem(item: OptionData?) {
        if (item != null && !item.isDestroyed) {
            addItemInternal(item)
        } else {
            Tools.logBbwi("dispatchData adapter item is faulty or null: ${item?.fileName}")
        }
    }

    fun updateExtensions() {
        if (backgroundItemList.isEmpty())
            MainFragment.getInstance().resetExtensionBadge()
        else {
            MainFragment.getInstance().updateExtensions(
                picturesAdapter.itemCount, videosAdapter.itemCount,
                audioAdapter.itemCount
            )
        }
    }

    fun updateSorting() {
        currentAdapter.dispatchUpdate()
    }

    companion object {
        val serialExecutor = SerialExecutor()
    }

    private fun getTransitionListener(): Transition.TransitionListener {
        return object : Transition.TransitionListener {
            override fun onTransitionStart(transition: Transition) {
            }

            override fun onTransitionEnd(transition: Transition) {
                // Posted, because the Visibility transition's own end listener, which runs after
                // this one, hides the list again.
                recyclerView?.apply {
                    post {
                        alpha = 1f
                        visibility = VISIBLE
                        translationX = 0f
                        translationY = 0f
                    }
                }
            }

            override fun onTransitionCancel(transition: Transition) {
            }

            override fun onTransitionPause(transition: Transition) {
            }

            override fun onTransitionResume(transition: Transition) {
            }
        }
    }
}
