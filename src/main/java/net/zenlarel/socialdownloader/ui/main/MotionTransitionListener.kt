/*
 * Posts pause or resume events for the web view's timers through the default EventBus, based on
 * MotionLayout transitions. Timers pause when a transition starts, and on completion the end state
 * decides which event is posted.
 */
package net.zenlarel.socialdownloader.ui.main

import androidx.constraintlayout.motion.widget.MotionLayout
import net.zenlarel.socialdownloader.R
import net.zenlarel.socialdownloader.events.WebViewRemoteEvents
import org.greenrobot.eventbus.EventBus

internal class MotionTransitionListener : MotionLayout.TransitionListener {
    override fun onTransitionStarted(
        motionLayout: MotionLayout?,
        startId: Int,
        endId: Int
    ) {
        // Timers stay paused for the whole duration of any transition, whichever direction it
        // runs.
        EventBus.getDefault().post(
            WebViewRemoteEvents.getInstance(
                WebViewRemoteEvents.Events.PauseTimers
            )
        )
    }

    override fun onTransitionChange(
        motionLayout: MotionLayout?,
        startId: Int,
        endId: Int,
        progress: Float
    ) {
        // Do nothing
    }

    /**
     * Each completion posts exactly one event, chosen by the state the layout settled in.
     */
    override fun onTransitionCompleted(
        motionLayout: MotionLayout?,
        currentId: Int
    ) {
        // Only media_panel_shown or an unlisted state resumes timers; start, focused_bar and
        // media_panel_fully_shown keep them paused.
        EventBus.getDefault().post(
            WebViewRemoteEvents.getInstance(
                when (currentId) {
                    R.id.start -> WebViewRemoteEvents.Events.PauseTimers
                    R.id.focused_bar -> WebViewRemoteEvents.Events.PauseTimers
                    R.id.media_panel_fully_shown -> WebViewRemoteEvents.Events.PauseTimers
                    // media_panel_shown is listed on its own but gives the same result as the else
                    // branch.
                    R.id.media_panel_shown ->
                        WebViewRemoteEvents.Events.ResumeTimers
                    else -> WebViewRemoteEvents.Events.ResumeTimers
                }
            )
        )
    }

    override fun onTransitionTrigger(
        motionLayout: MotionLayout?,
        triggerId: Int,
        positive: Boolean,
        progress: Float
    ) {
        // Do nothing
    }
}
