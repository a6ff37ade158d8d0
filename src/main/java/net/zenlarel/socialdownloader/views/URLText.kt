/*
 * An EditText for a URL that starts non-focusable, so touching it does not open the keyboard until
 * a tap calls focus(). That makes it focusable, takes focus and shows the soft keyboard. While
 * unfocused, touches also pass through a GestureDetector, and onFocusChanged then shows or hides
 * the keyboard as focus comes and goes. A popup menu, built in onFinishInflate, offers select all,
 * paste, copy and paste-and-go; below API M a long click opens it. Back while focused, or
 * onBackPressed, clears focus again.
 */
package net.zenlarel.socialdownloader.views

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import net.zenlarel.socialdownloader.R

class URLText: AppCompatEditText {
    /**
     * Receives touches only while the view is unfocused; a single tap up calls focus().
     */
    private val gestureDetector: GestureDetector

    /**
     * Set only in onFinishInflate, so the long-click listener relies on the view having finished
     * inflating.
     */
    private lateinit var menuShower: MenuShower
    constructor(context: Context?): super(context!!) {
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                focus()
                return true
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                return true
            }
        })
        // With long press off, the detector reports no long press, and long clicks are left to the
        // view's own listener.
        gestureDetector.setIsLongpressEnabled(false)
        // Starting non-focusable keeps a first touch from taking focus or raising the keyboard by
        // itself.
        isFocusable = false
        isFocusableInTouchMode = false
        isCursorVisible = false
        // Below M, a long click opens the paste menu and focuses the field; from M on, any
        // long-click listener is cleared.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            setOnLongClickListener {
                menuShower.show()
                focus()
                true
            }
        else
            setOnLongClickListener(null)
    }
    /**
     * Same setup as the one-argument constructor.
     */
    constructor(context: Context?, attrs: AttributeSet?): super(context!!, attrs) {
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                focus()
                return true
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                return true
            }
        })
        gestureDetector.setIsLongpressEnabled(false)
        isFocusable = false
        isFocusableInTouchMode = false
        isCursorVisible = false
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            setOnLongClickListener {
                menuShower.show()
                focus()
                true
            }
        else
            setOnLongClickListener(null)
    }
    /**
     * Same setup as the one-argument constructor, with a default style attribute passed through.
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context!!, attrs, defStyleAttr) {
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                focus()
                return true
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                return true
            }
        })
        gestureDetector.setIsLongpressEnabled(false)
        isFocusable = false
        isFocusableInTouchMode = false
        isCursorVisible = false
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            setOnLongClickListener {
                menuShower.show()
                focus()
                true
            }
        else
            setOnLongClickListener(null)
    }
    override fun onFinishInflate() {
        super.onFinishInflate()
        // The listener returns true for every item, so each click counts as handled, even for ids
        // not in the when.
        menuShower = MenuShower(this, R.menu.paste_menu, object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when(item.itemId) {
                    R.id.edit_select_all -> selectAll()
                    R.id.edit_paste -> paste()
                    R.id.edit_copy -> (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("URL", this@URLText.text))
                    // Pasting and then sending IME_ACTION_DONE runs the editor-action handling as
                    // if the user pressed Done on the new text.
                    R.id.edit_paste_n_go -> {
                        paste()
                        onEditorAction(EditorInfo.IME_ACTION_DONE)
                    }
                }
                return true
            }
        }, false, true)
    }

    /**
     * Only plain-text clips are read, and only their first item; setText replaces the whole
     * content instead of inserting at the cursor. A missing or empty clip leaves the text
     * unchanged.
     */
    private fun paste() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        if (clipboard.hasPrimaryClip() && clipboard.primaryClipDescription?.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ?: false) {
            val clip = clipboard.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
            if (clip.isNotEmpty())
                setText(clip)
        }
    }
    
    fun focus() {
        // The focusable flags must be set before requestFocus, since a non-focusable view refuses
        // focus.
        isFocusableInTouchMode = true
        isFocusable = true
        requestFocus()
        showIme()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Once focused, the detector is bypassed and only the normal EditText handling runs; super
        // is called in both cases.
        if(!isFocused)
            gestureDetector.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        // The OR means this only ever turns the cursor on; hideIME is what turns it off.
        isCursorVisible = isCursorVisible || focused
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if(!focused)
            imm.hideSoftInputFromWindow(windowToken, 0)
        else
            imm.showSoftInput(this, 0)
    }

    private fun showIme() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(this, 0)
    }

    override fun isCursorVisible(): Boolean {
        // Reports the cursor as visible whenever the view has focus, even if the stored flag is
        // false.
        return super.isCursorVisible() || isFocused
    }

    // Back key while focused drops focus instead of leaving the screen
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // The first Back down, with no repeat, starts tracking and is consumed. The up clears
        // focus only if that same press was tracked and not canceled; any other Back goes to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK && isFocused) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                keyDispatcherState?.startTracking(event, this)
                return true
            } else if (event.action == KeyEvent.ACTION_UP) {
                keyDispatcherState?.handleUpEvent(event)
                if (event.isTracking && !event.isCanceled) {
                    clearFocus()
                    return true
                }
            }
        }
        return super.onKeyPreIme(keyCode, event)
    }
    /**
     * Hides the keyboard and drops focus; the work is posted, so it runs after the current event.
     */
    fun onBackPressed() {
        hideIME()
    }
    private fun hideIME() {
        post {
            isCursorVisible = false
            val inputManager = context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(windowToken, 0)
            clearFocus()
            // Turning focusability off lets the root view take focus instead of this field;
            // touch-mode focusability is switched back on after that.
            isFocusable = false
            isFocusableInTouchMode = false
            rootView.requestFocus()
            isFocusableInTouchMode = true
        }
    }
}
