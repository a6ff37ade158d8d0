package net.zenlarel.socialdownloader.ui.main

import android.graphics.PixelFormat
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * Abstract activity that holds a single fragment.
 * This activity is used to display a fragment in its content view.
 * To use this activity, subclass it and implement the createFragment() method.
 */
abstract class SingleFragmentActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // This is set before super.onCreate so the window format is in place before any content is
        // attached.
        window?.setFormat(PixelFormat.RGBA_8888)
        super.onCreate(savedInstanceState)
        val fragmentManager = supportFragmentManager
        var fragment = fragmentManager.findFragmentById(android.R.id.content)
        // After recreation, the fragment manager restores the existing fragment, so a new one is
        // created only when none is present, which avoids stacking duplicates.
        if (fragment == null) {
            fragment = createFragment()
            // A state-loss commit does not throw if the activity state was already saved, but this
            // transaction may then be lost.
            fragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Abstract method to create the fragment to be displayed in this activity.
     * Subclasses must implement this method to provide the fragment instance.
     * This method is called in onCreate() when no fragment is attached to the content view yet.
     */
    protected abstract fun createFragment(): Fragment
}
