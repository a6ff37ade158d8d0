/*
 * When run, starts a watchdog that logs and reports main-thread hangs.
 */
package net.zenlarel.socialdownloader.ui.main

import android.util.Log
import com.github.anrwatchdog.ANRError
import com.github.anrwatchdog.ANRWatchDog
import net.zenlarel.FireBaseUtils

internal object AnrWatchdogStarter : Runnable {
    override fun run() {
        // The 3000 ms timeout is how long the main thread may stall before the listener fires, and
        // setReportMainThreadOnly limits the report to that thread.
        ANRWatchDog(3000).setReportMainThreadOnly().setANRListener(object : ANRWatchDog.ANRListener {
            override fun onAppNotResponding(error: ANRError) {
                Log.e("TAG", "onAppNotResponding: ", error)
                FireBaseUtils.reportANR(error)
            }

        }).start()
    }
}
