/*
 * Carries a flag telling whether fetching is currently in progress.
 */
package net.zenlarel.socialdownloader.events

class FetchProgressEvent(val fetchingInProgress: Boolean)
