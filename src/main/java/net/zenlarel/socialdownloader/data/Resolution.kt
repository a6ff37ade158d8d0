/*
 * Holds a width and height as digit strings checked on construction, and compares them by area or
 * side by side.
 */
package net.zenlarel.socialdownloader.data

import android.text.TextUtils

class Resolution(private val width: String, private val height: String) {

    init {
        if (width.isEmpty() || !TextUtils.isDigitsOnly(this.width)
            || height.isEmpty() || !TextUtils.isDigitsOnly(this.height)
        ) {
            throw IllegalArgumentException("width and height must be numbers")
        }
    }

    override fun toString(): String {
        return "$width x $height"
    }

    /**
     * Compares areas, so 1920 x 1080 (2073600) against 1280 x 720 (921600) gives a positive
     * result.
     */
    fun compareTo(other: Resolution): Int {
        return (width.toInt() * height.toInt()).compareTo(other.width.toInt() * other.height.toInt())
    }

    fun isLargerThan(other: Resolution?): Boolean {
        if (other == null)
            return true
        // Both sides must be at least as large, so equal sizes count as larger, but 1920 x 800
        // against 1280 x 1080 gives false.
        return width.toInt() >= other.width.toInt() && height.toInt() >= other.height.toInt()
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Resolution)
            return false
        return width == other.width && height == other.height
    }

    override fun hashCode(): Int {
        return width.hashCode() + height.hashCode()
    }
}
