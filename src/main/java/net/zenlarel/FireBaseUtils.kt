/*
 * Sends errors to Crashlytics and search terms and loaded links to Firebase Analytics through
 * static companion functions; each one returns without reporting anything when given null.
 */
package net.zenlarel

import android.os.Bundle

import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase

class FireBaseUtils {
    companion object {

        /**
         * Records the given Error as a non-fatal exception; any Error passed in is reported, not
         * only one from a hang.
         */
        fun reportANR(error: Error?) {
            if (error == null)
                return
            FirebaseCrashlytics.getInstance().recordException(error)
        }

        fun reportSearch(searchQuery: String?) {
            if (searchQuery == null)
                return
            Firebase.analytics.logEvent("search", Bundle().apply {
                putString("search_term", searchQuery)
            })
        }

        fun reportLink(link: String?) {
            if (link == null)
                return
            Firebase.analytics.logEvent("loaded_url", Bundle().apply {
                putString("url", link.replace("http://", "").replace("https://", ""))
            })
        }
    }
}
