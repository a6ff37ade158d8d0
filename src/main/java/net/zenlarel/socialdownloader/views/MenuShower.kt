/*
 * Builds a popup menu from a menu resource and wires it to an anchor view. All setup is posted to
 * the anchor's queue. When it runs, it inflates the menu and turns each visible item into a
 * divider, a title row or a clickable text row. The rows go into a LinearLayout inside a
 * ScrollView inside a rounded FrameLayout, which becomes the popup content. Clicking a row hands
 * the original MenuItem to the listener and dismisses the popup. Unless manualMode is set, the
 * anchor's touches feed a GestureDetector that opens the menu on long press, and on tap when
 * onClickToo is set. In manualMode the caller opens it with show().
 */
package net.zenlarel.socialdownloader.views

import android.graphics.Outline
import android.text.TextUtils
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.MenuRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.forEach
import androidx.core.widget.PopupWindowCompat
import androidx.core.widget.TextViewCompat

import com.google.android.material.textview.MaterialTextView

import kotlin.math.max

import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.ToolKt

/**
 * onClickToo makes a plain tap open the menu as well as a long press; manualMode skips all touch
 * binding and is the only mode in which show() does anything.
 */
class MenuShower(private val anchor: View, title: String?, @MenuRes menuId: Int,
                 menuListener: MenuItem.OnMenuItemClickListener, private val onClickToo: Boolean,
                 private val manualMode: Boolean) {

    /**
     * The secondary constructors default title to null and manualMode to false.
     */
    constructor(anchor: View, @MenuRes menuId: Int, menuListener: MenuItem.OnMenuItemClickListener,
                onClickToo: Boolean) : this(anchor, null, menuId, menuListener, onClickToo, false)

    constructor(anchor: View, @MenuRes menuId: Int, menuListener: MenuItem.OnMenuItemClickListener,
                onClickToo: Boolean, manualMode: Boolean): this(anchor, null, menuId, menuListener, onClickToo, manualMode)

    constructor(anchor: View, title: String?, @MenuRes menuId: Int, menuListener: MenuItem.OnMenuItemClickListener,
                onClickToo: Boolean): this(anchor, title, menuId, menuListener, onClickToo, false)


    /**
     * The initializer writes the backing field directly, so addTitle is not called from here.
     * Later assignments re-run it so the existing title row follows the new value.
     */
    private var titleText = title
        private set(value) {
            field = value
            addTitle()
        }

    /**
     * Created eagerly so show() and showMenu() can always reference it, but its content view stays
     * null until the posted setup has run.
     */
    private val popupWindow = PopupWindow(ContextThemeWrapper(anchor.context, R.style.AppTheme)).apply {
        this.isOutsideTouchable = true
        this.isTouchable = true
    }

    /**
     * Widest measured item row in pixels; used as the scroller width and as the initial width of
     * title rows.
     */
    private var itemMaxWidth = 0

    init {
        // Posted so it runs once the anchor sits in its hierarchy, making rootView the root that
        // the helper view is added to.
        anchor.post {
            // Zero-size helper view moved to the touch point so the popup can be anchored there
            var miniView: View? = anchor.rootView.findViewById(R.id.mini_view)
            // Found by id first, so every MenuShower in the same root shares one helper view.
            if (miniView == null) {
                miniView = View(anchor.context).apply {
                    this.layoutParams = ViewGroup.LayoutParams(0, 0)
                    this.id = R.id.mini_view
                }
                (anchor.rootView as ViewGroup).addView(miniView)
            }

            val inflater = MenuInflater(anchor.context)
            val menu = MenuBuilder(anchor.context)
            inflater.inflate(menuId, menu)
            val scroller = ScrollView(anchor.context)
            val frame = FrameLayout(anchor.context)
            frame.addView(scroller, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT))
            val container = LinearLayout(anchor.context).apply {
                this.orientation = LinearLayout.VERTICAL
                // The 8dp top and bottom padding is not clipped, so rows scrolled into it stay
                // visible.
                val verticalPadding = ToolKt.getDp(8f).toInt()
                this.setPadding(0, verticalPadding, 0, verticalPadding)
                this.clipToPadding = false
            }
            val padH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, anchor.resources.displayMetrics).toInt()
            val padV = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, anchor.resources.displayMetrics).toInt()

            // Resolved once to a resource id, which each clickable row then uses as its
            // pressed-state background.
            val selectableItemBackgroundValue = TypedValue()
            anchor.context.theme.resolveAttribute(R.attr.selectableItemBackground,
                selectableItemBackgroundValue, true)

            // UNSPECIFIED specs let each single-line row report its natural width, which feeds
            // itemMaxWidth.
            val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

            // Hidden items are skipped. The internal_divider and internal_title ids become
            // non-clickable rows; every other id becomes a clickable row.
            menu.forEach item@ {
                if(it.isVisible) {
                    when(it.itemId) {
                        R.id.internal_divider -> {
                            container.addView(View(anchor.context).apply {
                                this.setBackgroundColor(ContextCompat.getColor(this.context, R.color.divider))
                                this.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, anchor.context.resources.getDimensionPixelSize(R.dimen.thick_divider))
                            })
                        }
                        R.id.internal_title -> {
                            // Title rows are not measured, so a long title never widens the menu;
                            // getTitleView ellipsizes it instead.
                            container.addView(getTitleView(it.title?.toString()))
                        }
                        else -> {
                            val textView = MaterialTextView(ContextThemeWrapper(anchor.context, R.style.AppTheme)).apply {
                                this.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                                isSingleLine = true
                                setBackgroundResource(selectableItemBackgroundValue.resourceId)
                                ellipsize = TextUtils.TruncateAt.MARQUEE
                                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                                setPadding(padH, padV, padH, padV)
                                TextViewCompat.setTextAppearance(this, android.R.style.TextAppearance_Material_Widget_PopupMenu_Large)
                                this.text = it.title
                                // The row takes the item's id, so it can be found inside menuView
                                // by the menu id.
                                this.id = it.itemId
                            }
                            textView.setOnClickListener(object: View.OnClickListener {
                                override fun onClick(view: View?) {
                                    // The listener's return value is ignored; the popup is
                                    // dismissed after every click.
                                    menuListener.onMenuItemClick(it)
                                    if (popupWindow.isShowing)
                                        popupWindow.dismiss()
                                }
                            })
                            container.addView(textView)
                            // Measured after padding is set, so the width includes 16dp on each
                            // side; for example, 100px of text at density 2 gives 100 + 32 + 32 =
                            // 164px.
                            textView.measure(widthSpec, heightSpec)
                            itemMaxWidth = max(textView.measuredWidth, itemMaxWidth)
                        }
                    }
                }
            }

            // Once the widest row is known, every row, including dividers and titles, is stretched
            // to the scroller width so backgrounds span the whole menu.
            container.children.forEach {
                val lp = it.layoutParams
                lp.width = LinearLayout.LayoutParams.MATCH_PARENT
                it.layoutParams = lp
            }

            // The wrap-content frame and popup take their width from this value; with no clickable
            // items it stays 0.
            scroller.layoutParams.width = itemMaxWidth

            frame.background = AppCompatResources.getDrawable(anchor.context, R.drawable.popup)
            frame.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View?, outline: Outline?) {
                    // The rounded outline follows the container's size, and clipToOutline on the
                    // next lines clips the children to those corners.
                    outline?.setRoundRect(0, 0, container.width, container.height, anchor.resources.getDimension(R.dimen.pop_up_radius))
                }
            }
            frame.clipToOutline = true
            // The frame → scroller → container nesting is what addTitle and showMenu rely on when
            // they use getChildAt(0).
            scroller.addView(container)


            popupWindow.contentView = frame
            popupWindow.setBackgroundDrawable(AppCompatResources.getDrawable(anchor.context, R.drawable.popup))
            popupWindow.height = FrameLayout.LayoutParams.WRAP_CONTENT
            popupWindow.width = FrameLayout.LayoutParams.WRAP_CONTENT
            // Overlapping the anchor lets the popup open over the anchor or touch point rather
            // than strictly below it.
            PopupWindowCompat.setOverlapAnchor(popupWindow, true)
            popupWindow.isClippingEnabled = true
            popupWindow.isFocusable = true
            // Now that content exists, this inserts the title passed to the constructor as the
            // first row.
            addTitle()

            bindTouchListeners(miniView)
        }
    }

    /**
     * Null until the posted setup has run.
     */
    val menuView: View
        get() = popupWindow.contentView

    fun show() {
        if (manualMode) {
            // Dismissing first makes a repeated call reopen the popup under the anchor instead of
            // stacking a second one.
            if (popupWindow.isShowing) popupWindow.dismiss()
            popupWindow.showAsDropDown(anchor)
        }
    }

    private fun bindTouchListeners(miniView: View) {
        if (manualMode)
            return
        val detector = GestureDetector(anchor.context, object : GestureDetector.SimpleOnGestureListener() {
            // GestureDetector only reports later taps and long presses if onDown returns true.
            override fun onDown(e: MotionEvent?): Boolean {
                return e != null && e.action != MotionEvent.ACTION_MOVE
            }

            override fun onSingleTapUp(e: MotionEvent?): Boolean {
                // Because the touch listener returns the detector's result, the anchor's own click
                // handling would not run; performClick keeps it working when taps don't open the
                // menu.
                return if (e == null || !onClickToo) {
                    anchor.performClick()
                    super.onSingleTapUp(e)
                } else {
                    // With onClickToo, showMenu drops from the anchor, so the moved helper view is
                    // not used for placement.
                    showMenu(e, miniView)
                    return true
                }
            }

            override fun onLongPress(e: MotionEvent?) {
                if (e != null && (e.action != MotionEvent.ACTION_MOVE || e.action != MotionEvent.ACTION_CANCEL)) {
                    // The long press moves the helper view to the press point before the popup
                    // opens.
                    showMenu(e, miniView)
                }
            }
        })
        if (onClickToo)
            // Handles clicks that don't come through touch, such as accessibility actions; with no
            // event, the helper view is not moved.
            anchor.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    showMenu(null, miniView)
                }
            })
        anchor.setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
        }
    }

    /**
     * Toggles the popup: an open popup is closed; otherwise the list is scrolled back to the top
     * and the popup is shown.
     */
    private fun showMenu(event: MotionEvent?, miniView: View) {
        if (popupWindow.isShowing)
            popupWindow.dismiss()
        else {
            if (popupWindow.contentView != null) {
                if (popupWindow.contentView is ViewGroup) {
                    val frame: ViewGroup = popupWindow.contentView as ViewGroup
                    val scroller: View? = frame.getChildAt(0)
                    scroller?.scrollTo(0, 0)
                }
            }
            if (event != null) {
                // Raw screen coordinates are used directly as the helper's position inside the
                // root view.
                miniView.x = event.rawX
                miniView.y = event.rawY
            }


            if (onClickToo)
                // With onClickToo the popup drops from the anchor with TOP gravity; otherwise it
                // drops from the helper placed at the touch point.
                PopupWindowCompat.showAsDropDown(popupWindow, anchor, 0, 0, Gravity.TOP)
            else
                PopupWindowCompat.showAsDropDown(popupWindow, miniView, 0, 0, Gravity.NO_GRAVITY)
        }
    }

    /**
     * Does nothing before the content exists. An existing title row gets the new text, even null,
     * rather than being removed; a missing row is inserted at index 0 only for a non-null title.
     */
    private fun addTitle() {
        if (popupWindow.contentView == null)
            return
        val top = (popupWindow.contentView as ViewGroup).findViewById<TextView>(R.id.title)
        if (top != null && top.text == titleText)
            return
        else if (top != null)
            top.text = titleText
        else if (titleText != null) {
            val frame = popupWindow.contentView as ViewGroup
            val scroller = frame.getChildAt(0) as ViewGroup
            val linearList = scroller.getChildAt(0) as ViewGroup
            val topView = getTitleView(titleText)
            topView.id = R.id.title
            linearList.addView(topView, 0)
        }
    }

    private fun getTitleView(title: String?): View {
        val padH = ToolKt.getDp(14f).toInt()
        val padV = ToolKt.getDp(6f).toInt()
        return MaterialTextView(anchor.context).apply {
            // Created with the current itemMaxWidth. Rows that exist during setup are later
            // stretched to match the parent, but a title added afterwards keeps this width.
            this.layoutParams = LinearLayout.LayoutParams(itemMaxWidth, LinearLayout.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            textSize = 12f
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            setPadding(padH, padV, padH, padV)
            this.text = title
            this.setTextColor(ContextCompat.getColor(this.context, R.color.colorAccent))
        }
    }
}
