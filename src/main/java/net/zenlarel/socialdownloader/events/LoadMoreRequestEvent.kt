/*
 * Carries the link for which more items are requested.
 */
package net.zenlarel.socialdownloader.events

class LoadMoreRequestEvent(val link: String)
