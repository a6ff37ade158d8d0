/*
 * Carries an error message string as an event object.
 */
package net.zenlarel.socialdownloader.events

class ErrorEvent(val error: String)
