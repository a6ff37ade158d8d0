/*
 * Adds tap and long-press-drag selection to a RecyclerView grid as an item touch listener, and
 * leaves the checked state itself to subclasses through four abstract hooks. onInterceptTouchEvent
 * passes events to a GestureDetector until its long-press callback picks an anchor item and flips
 * it. From then on every event is intercepted, and onTouchEvent applies a matching change to each
 * item between the anchor and the item under the finger. It also scrolls while the finger is in a
 * band at the top or bottom. Lifting a finger or a cancelled stream ends the drag and clears its
 * state.
 */
package net.zenlarel.socialdownloader.ui.main

import android.graphics.RectF
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import net.zenlarel.socialdownloader.ToolKt
import net.zenlarel.socialdownloader.Tools
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

abstract class GridDragSelector(private val recyclerView: RecyclerView) : RecyclerView.SimpleOnItemTouchListener() {

    private val gestureDetector: GestureDetector
    private var checkedCycle = true

    /**
     * initial checked state for drag(picking) cycle
     */
    private var startingImageStatus: Boolean? = null
    private val hotSpotTop = RectF()
    private val hotSpotBottom = RectF()
    /**
     * Vertical distance from the long-press point a drag must cover before its vertical direction
     * is fixed.
     */
    private val draggingDirectionThreshold = ToolKt.getDp(20f)
    private var verticalDraggingDirection: VerticalDirection? = null
    private var horizontalDraggingDirection: HorizontalDirection? = null
    /**
     * Holder under the latest event seen by onInterceptTouchEvent; a long press starts a drag only
     * if it lands on this same holder.
     */
    var pendingChildViewHolderUnderXY: ViewHolder? = null
    /**
     * Last holder a drag move was handled for, so further moves over the same item do nothing.
     */
    private var mPreviousViewHolder: ViewHolder? = null
    /**
     * Non-null while a drag is under way; shouldSelect checks only this field.
     */
    private var longPressedViewHolder: ViewHolder? = null
    private var focusedViewHolder: ViewHolder? = null
    /**
     * Adapter position of the anchor: the long-pressed item at first, then the item each handled
     * move ended on.
     */
    private var mPosition = 0
    /**
     * Set only when a drag starts, so the direction tests measure distance from the long-press
     * point, not from the last event.
     */
    private var previousY = 0f
    private var previousX = 0f
    /**
     * Scroll step applied once per touch event while the finger is in a hot spot, so the scroll
     * speed follows the event rate.
     */
    private var incrementalScroll = ToolKt.getDp(10f).toInt()

    /**
     * canEnterSelectionMode gates all interception. When isChecked returns null, the gestures skip
     * that item. toggleViewHolder receives the state to set, not the current one.
     */
    abstract fun canEnterSelectionMode(): Boolean
    abstract fun isChecked(viewHolder: ViewHolder): Boolean?
    abstract fun isInSelectionMode(): Boolean
    abstract fun toggleViewHolder(viewHolder: ViewHolder, isChecked: Boolean): Boolean

    private fun updateHotSpots() {
        // For a list 1000 px tall, the bands span 0–150 and 850–1000. They are recomputed on each
        // long press that starts a drag.
        val hotSpotHeight = recyclerView.height * 0.15f
        // Coordinates are relative to the RecyclerView, as event coordinates are.
        hotSpotTop[0f, 0f, recyclerView.width.toFloat()] = hotSpotHeight
        hotSpotBottom[0f, recyclerView.height - hotSpotHeight, recyclerView.width.toFloat()] = recyclerView.height.toFloat()
    }

    private fun findViewHolderUnder(x: Float, y: Float): ViewHolder? {
        val child = recyclerView.findChildViewUnder(x, y)
        if (child != null) {
            val viewHolder = recyclerView.findContainingViewHolder(child)
            if (viewHolder != null) {
                return viewHolder
            }
        }
        return null
    }

    private fun hasEventBeenCancelled(e: MotionEvent): Boolean {
        // Cancellation here means a finger lifted, either the primary or a secondary pointer, or
        // the touch stream cancelled by a parent or the system.
        return e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_POINTER_UP || e.action == MotionEvent.ACTION_CANCEL
    }

    /**
     * Clears all three holders to null. mPosition = RecyclerView.NO_POSITION marks that there
     * is no anchor.
     */
    private fun resetIdentifiers() {
        pendingChildViewHolderUnderXY = null
        focusedViewHolder = null
        mPreviousViewHolder = null
        checkedCycle = !checkedCycle
        startingImageStatus = null

        verticalDraggingDirection = null
        horizontalDraggingDirection = null
        longPressedViewHolder = null
        mPosition = RecyclerView.NO_POSITION
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (!canEnterSelectionMode()) {
            return false
        }

        // An animating list also drops any drag state before the event is examined.
        if (hasEventBeenCancelled(e) || recyclerView.isAnimating) {
            resetIdentifiers()
        }

        // While a drag is active every event is intercepted, so that onTouchEvent receives the
        // moves.
        if (shouldSelect()) {
            return true
        }

        pendingChildViewHolderUnderXY = findViewHolderUnder(e.x, e.y)
        pendingChildViewHolderUnderXY?.run {
            val wasInSelectionMode = isInSelectionMode()
            // The detector may call onSingleTapUp, which can toggle an item and so change
            // selection mode; this is why the mode is read before and after the call.
            val result = gestureDetector.onTouchEvent(e)
            val isInSelectionMode = isInSelectionMode()
            // Intercept when the detector handled the event while selection mode is on,
            // or when that event just ended selection mode
            if (result && (isInSelectionMode || (wasInSelectionMode && wasInSelectionMode != isInSelectionMode))) {
                return true
            }
        }
        return shouldSelect()
    }

    private fun dispatchToggleViewHolder(viewHolder: ViewHolder?, isChecked: Boolean?): Boolean {
        if (viewHolder == null || isChecked == null) {
            return false
        }
        return toggleViewHolder(viewHolder, isChecked)
    }

    private fun shouldSelect(): Boolean {
        return longPressedViewHolder != null
    }

    private fun initializeIdentifiers(e: MotionEvent) {
        // onLongPress passes the detector's down event, so this records the pressed item's state
        // and the press point. If isChecked gives null, nothing is recorded and the drag toggles
        // nothing.
        if (e.action == MotionEvent.ACTION_DOWN && longPressedViewHolder != null) {
            val isChecked = isChecked(longPressedViewHolder!!) ?: return
            startingImageStatus = isChecked
            previousY = e.y
            previousX = e.x
        }
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        val adapter = recyclerView.adapter
        if (adapter == null || adapter.itemCount == 0) {
            return
        }
        if (hasEventBeenCancelled(e)) {
            resetIdentifiers()
            return
        }

        if (shouldSelect()) {
            val eventX = e.x
            val eventY = e.y
            if (hotSpotTop.contains(eventX, eventY)) {
                recyclerView.scrollBy(0, -incrementalScroll)
            } else if (hotSpotBottom.contains(eventX, eventY)) {
                recyclerView.scrollBy(0, incrementalScroll)
            }

            if (e.action == MotionEvent.ACTION_MOVE) {
                // Each direction is fixed once and kept until reset. The horizontal test uses a
                // literal 10 rather than a getDp value.
                if (verticalDraggingDirection == null && abs(eventY - previousY) >= draggingDirectionThreshold) {
                    verticalDraggingDirection = if (eventY < previousY) {
                        VerticalDirection.UP
                    } else {
                        VerticalDirection.DOWN
                    }
                }

                if (horizontalDraggingDirection == null && abs(eventX - previousX) >= 10) {
                    horizontalDraggingDirection = if (eventX < previousX) {
                        HorizontalDirection.LEFT
                    } else {
                        HorizontalDirection.RIGHT
                    }
                }

                val childView = recyclerView.findChildViewUnder(eventX, eventY)
                if (childView != null) {
                    val viewHolder = recyclerView.findContainingViewHolder(childView)
                    viewHolder?:return
                    if (mPreviousViewHolder == viewHolder) {
                        return
                    }
                    val targetViewPosition = viewHolder.adapterPosition
                    if (targetViewPosition != RecyclerView.NO_POSITION) {
                        // A move onto a new item walks every position from the anchor to that
                        // item, both ends included; e.g. anchor 4 and target 7 give direction 1,
                        // traverse 3 and positions 4, 5, 6, 7.
                        if (this.mPosition != targetViewPosition) {
                            mPreviousViewHolder = viewHolder
                            val direction = if (targetViewPosition > mPosition) 1 else -1
                            val traverse = abs(mPosition - targetViewPosition)
                            for (i in 0..traverse) {
                                // Positions are clamped to 0..itemCount.
                                // findViewHolderForAdapterPosition gives null for positions with
                                // no laid-out holder, and those positions are skipped.
                                val positionToSelect = max(0, min(mPosition + i * direction, adapter.itemCount))
                                val viewHolderToSelect = recyclerView.findViewHolderForAdapterPosition(positionToSelect)
                                viewHolderToSelect?.run {
                                    Tools.logBbwi("targetViewPosition $positionToSelect and horizontalDraggingDirection $horizontalDraggingDirection verticalDraggingDirection $verticalDraggingDirection")
                                    startingImageStatus?.also {
                                        // Moving along the fixed direction applies the long
                                        // press's change; moving back applies the opposite. E.g.
                                        // with startingImageStatus false and DOWN, anchor 4 to
                                        // target 7 gives (7 > 4) != false = true, which checks 4
                                        // to 7; going back from 7 to 5 gives false, which unchecks
                                        // 7, 6 and 5. If no direction is fixed yet, nothing is
                                        // toggled, but the anchor still moves.
                                        when {
                                            verticalDraggingDirection == null -> {
                                                if (horizontalDraggingDirection == HorizontalDirection.RIGHT) {
                                                    dispatchToggleViewHolder(viewHolderToSelect, (targetViewPosition > mPosition) != it)
                                                } else if (horizontalDraggingDirection == HorizontalDirection.LEFT) {
                                                    dispatchToggleViewHolder(viewHolderToSelect, (targetViewPosition < mPosition) != it)
                                                }
                                            }
                                            verticalDraggingDirection == VerticalDirection.DOWN -> {
                                                dispatchToggleViewHolder(viewHolderToSelect, (targetViewPosition > mPosition) != it)
                                            }
                                            verticalDraggingDirection == VerticalDirection.UP -> {
                                                dispatchToggleViewHolder(viewHolderToSelect, (targetViewPosition < mPosition) != it)
                                            }
                                        }
                                    }
                                }
                            }

                        }
                        // The target becomes the next anchor only when its holder has an adapter
                        // position.
                        this.mPosition = targetViewPosition
                    }
                }
            }
        }
    }

    init {
        gestureDetector = GestureDetector(recyclerView.context, object : SimpleOnGestureListener() {
            // Flips the tapped item while in selection mode. Returning true lets
            // onInterceptTouchEvent intercept the tap-up when selection mode is on or has just
            // ended.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (isInSelectionMode()) {
                    val viewHolder = findViewHolderUnder(e.x, e.y)
                    var newStatus: Boolean? = null
                    if (viewHolder != null && isChecked(viewHolder).also {
                                newStatus = it
                            } != null) {
                        dispatchToggleViewHolder(viewHolder, !newStatus!!)
                    }
                }
                return true
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                if (shouldSelect()) {
                    return
                }
                focusedViewHolder = findViewHolderUnder(e.x, e.y)
                if (focusedViewHolder != null && pendingChildViewHolderUnderXY == focusedViewHolder) {
                    updateHotSpots()
                    longPressedViewHolder = focusedViewHolder
                    initializeIdentifiers(e)

                    // Only a known starting state anchors the drag and flips the pressed item.
                    // With null, longPressedViewHolder stays set, so events are still intercepted
                    // but no item changes.
                    if (longPressedViewHolder != null && startingImageStatus != null) {
                        mPreviousViewHolder = focusedViewHolder
                        mPosition = focusedViewHolder!!.adapterPosition
                        dispatchToggleViewHolder(longPressedViewHolder, !startingImageStatus!!)
                    }
                }
            }
        })
    }

    enum class VerticalDirection {
        DOWN, UP
    }

    enum class HorizontalDirection {
        LEFT, RIGHT
    }
}
