/*
 * Carries a URL string as a request event.
 */
package net.zenlarel.socialdownloader.events

class RequestEvent(val url: String)
