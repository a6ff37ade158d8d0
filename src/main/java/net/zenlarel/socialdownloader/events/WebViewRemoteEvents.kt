/*
 * Wraps one command from a fixed set of web view actions, such as pausing timers, reloading or
 * toggling the user agent, as an event object. The nested URLChangedEvent carries a possibly null
 * URL. Both types are created only through their static getInstance factories, and the public
 * factory takes a non-null command even though the stored field is nullable.
 */
package net.zenlarel.socialdownloader.events

class WebViewRemoteEvents private constructor(val event: Events?) {

    enum class Events {
        PauseTimers, ResumeTimers, StopLoadingPage, GoBack, GoForward, ReloadPage, ToggleUA, ClosePortal, ClearMediaFiles, OnPageFullyLoaded
    }

    class URLChangedEvent private constructor(val url: String?) {

        companion object {
            @JvmStatic
            fun getInstance(url: String?): URLChangedEvent {
                return URLChangedEvent(url)
            }
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(event: Events): WebViewRemoteEvents {
            return WebViewRemoteEvents(event)
        }
    }
}
