/*
 * Holds host and URL strings, each decoded by ToolKt.JottingsDecoder.decode from an encoded text
 * and its own key string, grouped into two singleton objects. Kotlin initializes an object the
 * first time it is accessed, so all properties of that object are decoded together at that moment.
 * Each object's init block then logs every decoded value through Tools.logBbwi. Property
 * initializers run in declaration order before init, which is why the logging sees filled values.
 */
package net.zenlarel

import net.zenlarel.socialdownloader.ToolKt
import net.zenlarel.socialdownloader.Tools

// Values are kept encoded and decoded when each object is first loaded
class StaticFields {
    /**
     * Reading any one property, for example Literals.pinHost, decodes and logs all five values in
     * this object.
     */
    object Literals {
        val instaHost = ToolKt.JottingsDecoder.decode(
            "GaTgZvQZW.",
            "cItdRP36FEjsghblO0rKLTv7wSfiQXAH4pVe1Gm9Cnko2z85WqJaMyxuYUDBNZ"
        )

        val fbHost = ToolKt.JottingsDecoder.decode(
            "JAWjx662.",
            "JgaxMYkHd3wALie2yRVB0DnjX7zucGpo1UvSZWIO6mFrKqEPCtQ84fh5bTNs9l"
        )

        val fb_sic_Host = ToolKt.JottingsDecoder.decode(
            "6W.",
            "UnFVkQNlSb9iWPeZ1f8D6mcXjOGMHsRaL3YqtoywIgz72AJrCd5TvpB0hx4EuK"
        )

        val pinHost = ToolKt.JottingsDecoder.decode(
            "9BQ5rAr45.",
            "tMe1Lml8TZ5CrdI0EHWJViAO2PKvDnoB6yhp37GQukFYx9RNcfqszSajwgXUb4"
        )

        val pinimg = ToolKt.JottingsDecoder.decode(
            "ZK3Klt",
            "OI7Tar9cAupU6gEGZnhtbo231RdsXfevWqVymJ04LClFziHj8wxKPkYQBDSMN5"
        )


        /**
         * Runs after the five initializers above, so every value it logs is already decoded.
         */
        init {
            Tools.logBbwi("jottings Literals: instaHost-> $instaHost")
            Tools.logBbwi("jottings Literals: fbHost-> $fbHost")
            Tools.logBbwi("jottings Literals: fb_sic_Host-> $fb_sic_Host")
            Tools.logBbwi("jottings Literals: pinHost-> $pinHost")
            Tools.logBbwi("jottings Literals: pinimg-> $pinimg")
        }
    }

    /**
     * Initialized separately from Literals: reading a Hosts value never decodes or logs the
     * Literals values, and the reverse also holds.
     */
    object Hosts {
        val wikiCommons = ToolKt.JottingsDecoder.decode(
            "sI6uqU.NTlTDyUTq.u9w/NTlTIyUTq/FuDDuaB/",
            "evtrkb0aCOx2V7RmW3cg6Mu4XfIULKnQZhGNTJBy5P9lSoqjzpdE8YD1AFwiHs"
        )

        val pin1 = ToolKt.JottingsDecoder.decode(
            "F4Q28c8x2",
            "S6Ch8IKgilAsP1Bfd4zUxptJWNTYGrF2v50yVjcoZEbu9DLkwnROMqm3HeQ7aX"
        )
        val fb_video = ToolKt.JottingsDecoder.decode(
            "2UUMf://ttt.w9DALGGT.DGP/t9UD2/?p=",
            "euPnFEaOgRk4ldvxYVN1MfD02obt3jmIq6AB8yJQ9XK5THCSpsc7hiZwzrWGLU"
        )
        val insta_video = ToolKt.JottingsDecoder.decode(
            "rHHLW://iii.NtWHlSAlv.0nv/L/",
            "bwpW0GrY3y6VJvEKdTMSlquQCPztIiL89oAe1sc4hXUBkjRmFD2OfgaHZNx57n"
        )
        val pin2 = ToolKt.JottingsDecoder.decode(
            ".JZ5Z1T",
            "o9Yfh5dViC3pjerZtBJyHGQWsgOP7FU8TSDkum0q4xvb1R2NEM6IXwzKaAcLnl"
        )


        /**
         * Logs in a different order from the declarations; this changes only the log order, since
         * every value is set before this block runs.
         */
        init {
            Tools.logBbwi("jottings: pin1-> $pin1")
            Tools.logBbwi("jottings: pin2-> $pin2")
            Tools.logBbwi("jottings: wikiCommons-> $wikiCommons")
            Tools.logBbwi("jottings: fb_video-> $fb_video")
            Tools.logBbwi("jottings: insta_video-> $insta_video")
        }

    }

}
