/*
 * Base RecyclerView adapter that keeps OptionData items in one list, orders them by size and/or
 * time according to MainFragment's sort settings, and coalesces refreshes through the
 * UI_THREAD_FOR_ADAPTER handler. Items arrive through addAnItem, which schedules updateRunnable
 * after 100 ms. That runnable passes through AdaptersManager's serial executor, then posts the
 * sort and updateViews back to the handler, and updateViews posts notifyDataSetChanged 100 ms
 * later. Most scheduling steps first clear every callback on the handler, so a burst of calls
 * collapses into one refresh. attachedToRecyclerView gates the scheduling, and gallery toggles are
 * mapped back to items to update MainFragment's selection.
 */
package net.zenlarel.socialdownloader.ui.main.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.util.Comparator

import kotlin.comparisons.compareValues
import kotlin.comparisons.nullsLast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.zenlarel.ComparatorChain
import net.zenlarel.socialdownloader.ToolKt.AsyncUtils
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.ToolKt.SortingCriteria
import net.zenlarel.socialdownloader.Tools.UI_THREAD_FOR_ADAPTER
import net.zenlarel.socialdownloader.ToolKt.Companion.UI
import net.zenlarel.socialdownloader.data.OptionData
import net.zenlarel.socialdownloader.ui.main.MainFragment
import net.zenlarel.socialdownloader.views.GalleryItem

abstract class GenericGridAdapter : RecyclerView.Adapter<GridViewHolder>(), GalleryItem.ToggleListener {

    companion object {
        /**
         * Null entries sort last in either direction, and the direction is read from MainFragment
         * on every comparison; for example, sizes 3 and 5 give 3, 5 ascending and 5, 3 descending.
         */
        private val sizeComparator: Comparator<OptionData?> = nullsLast(
            Comparator<OptionData> { o1, o2 ->
                if (MainFragment.getInstance().sortingDescending)
                    compareValues(o2.size, o1.size)
                else
                    compareValues(o1.size, o2.size)
            })
        private val timeComparator: Comparator<OptionData?> = nullsLast(
            Comparator<OptionData> { o1, o2 ->
                if (MainFragment.getInstance().sortingDescending)
                    compareValues(o2.time, o1.time)
                else
                    compareValues(o1.time, o2.time)
            })
        /**
         * Chains the size comparator first and the time comparator second.
         */
        private val defaultComparator = ComparatorChain<OptionData>().apply {
            addComparator(sizeComparator)
            addComparator(timeComparator)
        }


        internal fun sortList(list: ArrayList<OptionData>) {
            // Sorts in place; any criteria other than BySize or ByTime falls back to
            // defaultComparator.
            when (MainFragment.getInstance().sortingCriteria) {
                SortingCriteria.BySize -> list.sortWith(sizeComparator)
                SortingCriteria.ByTime -> list.sortWith(timeComparator)
                else -> list.sortWith(defaultComparator)
            }
        }
    }

    init {
        // Stable ids come from getItemId, which uses each item's hashCode.
        setHasStableIds(true)
    }

    /**
     * Set by the attach and detach callbacks below; while false, no refresh is scheduled.
     */
    internal var attachedToRecyclerView: Boolean = false

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedToRecyclerView = true
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        attachedToRecyclerView = false
    }

    // Queues the sort through the serial executor, then sorts and refreshes on the UI thread
    private val updateRunnable = Runnable {
        if (attachedToRecyclerView) {
            // Clears every pending callback on this handler, including a queued
            // notifyDataSetChanged from updateViews, because the list is about to be re-sorted.
            UI_THREAD_FOR_ADAPTER.removeCallbacksAndMessages(null)
            AdaptersManager.serialExecutor.execute {
                // Sorts the same list that getItemCount and getItem read, on the UI thread where
                // they read it; the refresh is posted only after the sort finishes.
                UI_THREAD_FOR_ADAPTER.post {
                    sortList(itemsListPreDispatch)
                    updateViews()
                }
            }
        }
    }

    /**
     * The single backing list, appended by addAnItem, cleared by resetItems and sorted in place by
     * updateRunnable; itemsList returns this same instance.
     */
    internal val itemsListPreDispatch = ArrayList<OptionData>()

    /**
     * Pending callbacks are cleared even when detached; calls closer than 100 ms apart keep
     * pushing the runnable back, so only the last one runs.
     */
    fun dispatchUpdate() {
        UI_THREAD_FOR_ADAPTER.removeCallbacksAndMessages(null)
        if (attachedToRecyclerView) {
            UI_THREAD_FOR_ADAPTER.postDelayed(updateRunnable, 100)
        }
    }

    override fun onViewToggled(view: View, newStatusIsChecked: Boolean) {
        // view!! throws if MainFragment currently has no view.
        val recyclerView = MainFragment.getInstance().view!!.findViewById<RecyclerView>(R.id.media_rv)
        recyclerView?.getChildAdapterPosition(view)?.let {
            // A negative position, such as RecyclerView.NO_POSITION for an unbound view, is
            // ignored.
            if (it >= 0) {
                val optionData = getItem(it)
                optionData?.let { data ->
                    MainFragment.getInstance().setSelection(data, newStatusIsChecked.not())
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridViewHolder {
        return GridViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.gallery_item_view, parent, false), this
        )
    }

    override fun onBindViewHolder(holder: GridViewHolder, position: Int) {
        getItem(position)?.let {
            holder.onBindItemView(it)
        }
    }

    override fun getItemCount(): Int {
        return itemsListPreDispatch.size
    }

    fun itemsList(): List<OptionData> {
        return itemsListPreDispatch
    }

    fun getItem(position: Int): OptionData? {
        // Any position outside the list yields null rather than an exception, so callers such as
        // onBindViewHolder just skip it.
        return try {
            itemsListPreDispatch[position]
        } catch (e: Exception) {
            null
        }
    }

    override fun getItemId(position: Int): Long {
        getItem(position)?.let {
            // Items with equal hashCode values share an id.
            return it.hashCode().toLong()
        }
        // Reached only when the position has no item, and each call returns a newly generated
        // value.
        return View.generateViewId().toLong()
    }

    override fun onViewDetachedFromWindow(holder: GridViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Both leaving the window and recycling ask MainFragment to clear the download request
        // container of holder.itemView.
        MainFragment.getInstance().clearViewDownloadRequestContainer(holder.itemView)
    }

    override fun onViewRecycled(holder: GridViewHolder) {
        super.onViewRecycled(holder)
        MainFragment.getInstance().clearViewDownloadRequestContainer(holder.itemView)
    }

    internal fun updateViews() {
        // Consecutive calls within 100 ms collapse into a single notifyDataSetChanged.
        UI_THREAD_FOR_ADAPTER.removeCallbacksAndMessages(null)
        UI_THREAD_FOR_ADAPTER.postDelayed({
            notifyDataSetChanged()
        }, 100L)
    }

    fun resetItems() {
        UI_THREAD_FOR_ADAPTER.removeCallbacksAndMessages(null)
        // Clears the list and notifies immediately, not through the delayed path.
        itemsListPreDispatch.clear()
        if (attachedToRecyclerView) {
            notifyDataSetChanged()
        }
    }

    /**
     * Null or destroyed items are dropped; an accepted item is appended unsorted and only ordered
     * when updateRunnable runs. For example, 20 adds within 100 ms trigger one sort and refresh,
     * scheduled 100 ms after the last add.
     */
    open fun addAnItem(itemToAdd: OptionData?) {
        itemToAdd?.let {
            if (!itemToAdd.isDestroyed) {
                itemsListPreDispatch.add(it)
                if (attachedToRecyclerView) {
                    AsyncUtils.UIFetchingCoroutineScope.launch(Dispatchers.UI) {
                        UI_THREAD_FOR_ADAPTER.removeCallbacksAndMessages(null)
                        UI_THREAD_FOR_ADAPTER.postDelayed(updateRunnable, 100)
                    }
                }
            }
        }
    }
}
