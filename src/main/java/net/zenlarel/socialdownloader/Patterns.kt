/*
 * Exposes the platform's web URL regular expression under a project-owned name.
 */
package net.zenlarel.socialdownloader

import java.util.regex.Pattern

object Patterns {
    val WEB_URL_Pattern: Pattern = android.util.Patterns.WEB_URL
}
