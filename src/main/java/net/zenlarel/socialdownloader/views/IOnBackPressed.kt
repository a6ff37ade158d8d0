/*
 * Declares a back-press hook that returns a Boolean to its caller.
 */
package net.zenlarel.socialdownloader.views

interface IOnBackPressed {
    fun onBackPressed(): Boolean
}
