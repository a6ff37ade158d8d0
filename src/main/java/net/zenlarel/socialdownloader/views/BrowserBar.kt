/*
 * Builds a horizontal toolbar strip with a trash button and a more-options button, and turns taps
 * on them into WebViewRemoteEvents posted on the default EventBus. Each constructor runs the same
 * setup in the same order. It resolves the theme's selectable background and action bar height,
 * adds the trash button first and the overflow button second, then attaches a MenuShower whose
 * item ids map onto events. setAlpha doubles as an input switch, so callers can fade the bar and
 * have its children stop taking taps until alpha is back at exactly 1.
 */
package net.zenlarel.socialdownloader.views

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MenuItem
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.children
import androidx.core.view.setPadding

import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.ToolKt
import net.zenlarel.socialdownloader.events.WebViewRemoteEvents

import org.greenrobot.eventbus.EventBus

class BrowserBar : LinearLayout {
    constructor(context: Context) : super(context) {
        // Children are built only while the bar is still empty, so the trash button ends up at
        // index 0 and the overflow button at index 1.
        if (childCount == 0) {
            orientation = HORIZONTAL

            val outValue = TypedValue()
            // Resolved with resolveRefs set to true, so resourceId names the theme's selectable
            // background drawable, which both buttons use as their touch feedback.
            context.theme.resolveAttribute(R.attr.selectableItemBackground, outValue, true)
            val actionBarSizeValue = TypedValue()
            context.theme.resolveAttribute(R.attr.actionBarSize, actionBarSizeValue, true)
            // Requires the theme's actionBarSize to be a reference to a dimension resource: the
            // height is read through resourceId, and a resourceId of 0 makes getDimensionPixelSize
            // throw Resources.NotFoundException. Both buttons take this height, while their width
            // wraps the icon.
            val toolbarHeight = context.resources.getDimensionPixelSize(actionBarSizeValue.resourceId)
            // The result of ToolKt.getDp(13F) is truncated to an Int, so 34.125 would become 34.
            // The same value pads every side of the trash button and three sides of the overflow
            // button.
            val padding = ToolKt.getDp(13F).toInt()

            val trash = CircularImageView(context).apply {
                setImageResource(R.drawable.ic_outline_delete_24)
                setBackgroundResource(outValue.resourceId)
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, toolbarHeight)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setPadding(padding)
            }
            TooltipCompat.setTooltipText(trash, "Clear data and reset")
            // Tapping trash only posts ClosePortal; this view neither waits for nor checks what
            // any subscriber does with it.
            trash.setOnClickListener {
                EventBus.getDefault()
                        .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.ClosePortal))
            }
            addView(trash)

            // The side padding reads the system-wide Resources configuration rather than this
            // view's own layoutDirection. With p as the padding above, LTR gives (0, p, p, p) and
            // RTL gives (p, p, 0, p).
            val more = ImageButton(context).apply {
                setImageResource(R.drawable.ic_baseline_more_vert_24)
                setBackgroundResource(outValue.resourceId)
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, toolbarHeight)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                // no padding on the edge that faces the trash button, depending on layout direction
                setPadding(if (Resources.getSystem().configuration.layoutDirection == LAYOUT_DIRECTION_RTL) padding else 0, padding,
                        if (Resources.getSystem().configuration.layoutDirection == LAYOUT_DIRECTION_RTL) 0 else padding, padding)
            }
            TooltipCompat.setTooltipText(more, "More options")
            addView(more)

            // The MenuShower instance is not stored, so the bar keeps no handle to it after
            // construction.
            MenuShower(more,
                    menuId = R.menu.portal,
                    onClickToo = true,
                    menuListener = MenuItem.OnMenuItemClickListener {
                        // Ids other than the four handled here post nothing, yet the listener
                        // still returns true, so every item click is reported as consumed.
                        when (it.itemId) {
                            R.id.change_ua -> EventBus.getDefault()
                                .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.ToggleUA))
                            R.id.refresh -> EventBus.getDefault()
                                .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.ReloadPage))
                            R.id.clear_list -> EventBus.getDefault()
                                .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.ClearMediaFiles))
                            R.id.stop -> EventBus.getDefault()
                                .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.StopLoadingPage))
                        }
                        true
                    })
        }
    }

    /**
     * Same setup as the one-argument constructor. Any change to the buttons, tooltips, events or
     * menu must be made in all three constructors, or bars inflated from XML and bars made in code
     * will differ.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (childCount == 0) {
            orientation = HORIZONTAL

            val outValue = TypedValue()
            context.theme.resolveAttribute(R.attr.selectableItemBackground, outValue, true)
            val actionBarSizeValue = TypedValue()
            context.theme.resolveAttribute(R.attr.actionBarSize, actionBarSizeValue, true)
            val toolbarHeight = context.resources.getDimensionPixelSize(actionBarSizeValue.resourceId)
            val padding = ToolKt.getDp(13F).toInt()

            val trash = CircularImageView(context).apply {
                setImageResource(R.drawable.ic_outline_delete_24)
                setBackgroundResource(outValue.resourceId)
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, toolbarHeight)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setPadding(padding)
            }
            TooltipCompat.setTooltipText(trash, "Clear data and reset")
            trash.setOnClickListener {
                EventBus.getDefault()
                        .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.ClosePortal))
            }
            addView(trash)

            val more = ImageButton(context).apply {
                setImageResource(R.drawable.ic_baseline_more_vert_24)
                setBackgroundResource(outValue.resourceId)
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, toolbarHeight)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                // no padding on the edge that faces the trash button, depending on layout direction
                setPadding(if (Resources.getSystem().configuration.layoutDirection == LAYOUT_DIRECTION_RTL) padding else 0, padding,
                        if (Resources.getSystem().configuration.layoutDirection == LAYOUT_DIRECTION_RTL) 0 else padding, padding)
            }
            TooltipCompat.setTooltipText(more, "More options")
            addView(more)

            MenuShower(more,
                    menuId = R.menu.portal,
                    onClickToo = true,
                    menuListener = MenuItem.OnMenuItemClickListener {
                        when (it.itemId) {
                            R.id.change_ua -> EventBus.getDefault()
                                .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.ToggleUA))
                            R.id.refresh -> EventBus.getDefault()
                                .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.ReloadPage))
                            R.id.clear_list -> EventBus.getDefault()
                                .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.ClearMediaFiles))
                            R.id.stop -> EventBus.getDefault()
                                .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.StopLoadingPage))
                        }
                        true
                    })
        }
    }

    /**
     * Third copy of the setup. defStyleAttr reaches only the LinearLayout superclass, and the
     * child buttons are still made with their single-argument constructors.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        if (childCount == 0) {
            orientation = HORIZONTAL

            val outValue = TypedValue()
            context.theme.resolveAttribute(R.attr.selectableItemBackground, outValue, true)
            val actionBarSizeValue = TypedValue()
            context.theme.resolveAttribute(R.attr.actionBarSize, actionBarSizeValue, true)
            val toolbarHeight = context.resources.getDimensionPixelSize(actionBarSizeValue.resourceId)
            val padding = ToolKt.getDp(13F).toInt()

            val trash = CircularImageView(context).apply {
                setImageResource(R.drawable.ic_outline_delete_24)
                setBackgroundResource(outValue.resourceId)
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, toolbarHeight)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setPadding(padding)
            }
            TooltipCompat.setTooltipText(trash, "Clear data and reset")
            trash.setOnClickListener {
                EventBus.getDefault()
                    .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.ClosePortal))
            }
            addView(trash)

            val more = ImageButton(context).apply {
                setImageResource(R.drawable.ic_baseline_more_vert_24)
                setBackgroundResource(outValue.resourceId)
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, toolbarHeight)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                // no padding on the edge that faces the trash button, depending on layout direction
                setPadding(if (Resources.getSystem().configuration.layoutDirection == LAYOUT_DIRECTION_RTL) padding else 0, padding,
                    if (Resources.getSystem().configuration.layoutDirection == LAYOUT_DIRECTION_RTL) 0 else padding, padding)
            }
            TooltipCompat.setTooltipText(more, "More options")
            addView(more)

            MenuShower(more,
                menuId = R.menu.portal,
                onClickToo = true,
                menuListener = MenuItem.OnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.change_ua -> EventBus.getDefault()
                            .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.ToggleUA))
                        R.id.refresh -> EventBus.getDefault()
                            .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.ReloadPage))
                        R.id.clear_list -> EventBus.getDefault()
                            .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.ClearMediaFiles))
                        R.id.stop -> EventBus.getDefault()
                            .post(WebViewRemoteEvents.getInstance(WebViewRemoteEvents.Events.StopLoadingPage))
                    }
                    true
                })
        }
    }

    /**
     * Fading also gates input: each child is made focusable, clickable, long-clickable and
     * activated only when the new alpha is exactly 1F.
     */
    override fun setAlpha(alpha: Float) {
        super.setAlpha(alpha)
        // Strict equality, so a fade that stops at 0.99F leaves every child non-clickable and
        // non-focusable, and only 1F restores them.
        val fullyOpaque = alpha == 1F
        children.forEach {
            it.isFocusable = fullyOpaque
            it.isClickable = fullyOpaque
            it.isActivated = fullyOpaque
            it.isLongClickable = fullyOpaque
        }
    }
}
