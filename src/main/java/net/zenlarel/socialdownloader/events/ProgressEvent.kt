/*
 * Carries an integer progress value and is built only through the static getInstance factory.
 */
package net.zenlarel.socialdownloader.events

class ProgressEvent private constructor(val progress: Int) {

    companion object {
        @JvmStatic
        fun getInstance(progress: Int): ProgressEvent {
            return ProgressEvent(progress)
        }
    }
}
