/*
 * Parses a text report of media streams into a duration and a list of streams, using RegexUtils
 * patterns. The constructor splits the report into per-stream entries, each Stream reads its own
 * type, format, container and frame size, and the derived properties look across the list.
 */
package net.zenlarel.socialdownloader.data

import android.text.TextUtils
import net.zenlarel.socialdownloader.ToolKt.RegexUtils

class ProbeInfo(output: String) {

    val duration: String? = RegexUtils.PROBE_DURATION.get(output, 1)
    val streams: ArrayList<Stream> = ArrayList()

    init {
        // Group 1 of each match is one stream's text, and empty matches are dropped so no Stream
        // is built from nothing.
        for (streamData in RegexUtils.PROBE_STREAMS.getAll(output, 1)) {
            if (!TextUtils.isEmpty(streamData))
                streams.add(Stream(streamData))
        }
    }

    override fun toString(): String {
        return "$duration, $streams"
    }

    /**
     * True only for exactly one stream typed "Audio", so an empty list gives false.
     */
    val isAudioOnly: Boolean
        get() = streams.size == 1 && streams[0].isAudio

    val videoSize: String?
        get() {
            // The first non-audio stream with a non-empty size wins, and null comes back if none
            // has one.
            for (videoStream in streams) {
                if (!videoStream.isAudio) {
                    if (!TextUtils.isEmpty(videoStream.videoSize))
                        return videoStream.videoSize
                }
            }
            return null
        }

    companion object {

        class Stream(input: String) {
            private val type: String? = RegexUtils.PROBE_STREAMS.get(input, 2)
            private val format: String? = RegexUtils.PROBE_STREAMS.get(input, 3)
            private val container: String? = RegexUtils.PROBE_STREAMS.get(input, 4)
            val videoSize: String? = RegexUtils.PROBE_RESOLUTION.get(input, 1)

            override fun toString(): String {
                return "$type, $format, $container ${videoSize ?: ""}"
            }

            val isAudio: Boolean
                get() = "Audio" == type
        }
    }
}
