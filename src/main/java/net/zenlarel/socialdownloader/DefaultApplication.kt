/*
 * Sets up ads, analytics, a preferred corner radius and the PRDownloader library when the app
 * process starts. The radius lookup and the downloader setup run in a background coroutine, so
 * preferredCornerRadius reads 0 until that lookup finishes. PRDownloader is initialized only at
 * the end of that coroutine.
 */
package net.zenlarel.socialdownloader

import android.app.Application
import android.content.res.Resources
import android.os.Build
import android.provider.Settings

import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DefaultApplication : Application() {
    /**
     * Also serves as the "not found yet" marker: each fallback below runs only while the value is
     * still 0.
     */
    var preferredCornerRadius = 0f

    override fun onCreate() {
        MobileAds.initialize(this)

        super.onCreate()
        FirebaseAnalytics.getInstance(this)

        // Launched in GlobalScope on the Default dispatcher, so it is not tied to any component's
        // lifecycle.
        GlobalScope.launch(Dispatchers.Default) {
            // Try the system's display corner radius first, then the secure settings, then the app default
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Looked up by name, because this system dimen is not exposed through the public
                // android.R.
                val resId =
                    Resources.getSystem().getIdentifier("rounded_corner_radius", "dimen", "android")
                preferredCornerRadius =
                    Resources.getSystem().getDimension(resId)

            }
            if (preferredCornerRadius == 0f)
                try {
                    // The stored setting is doubled, so a stored 16 gives 32.
                    preferredCornerRadius = 2 *
                            Settings.Secure.getFloat(contentResolver, "sysui_rounded_size")
                } catch (e: Settings.SettingNotFoundException) {
                }
            if (preferredCornerRadius == 0f)
                try {
                    preferredCornerRadius = 2 *
                            Settings.Secure.getFloat(contentResolver, "sysui_rounded_fwvals")
                } catch (e: Settings.SettingNotFoundException) {
                }
            // This is the last fallback. It applies when the system dimen resolved to 0 and
            // neither setting supplied a nonzero value.
            if (preferredCornerRadius == 0f)
                preferredCornerRadius =
                    baseContext.resources.getDimension(R.dimen.radius)

            // Both timeouts are 30000 ms, and enabling the database lets the library keep records
            // of its downloads.
            val config = PRDownloaderConfig.newBuilder()
                .setReadTimeout(30000)
                .setConnectTimeout(30000).setDatabaseEnabled(true)
                .build()
            PRDownloader.initialize(applicationContext, config)

        }
    }
}
