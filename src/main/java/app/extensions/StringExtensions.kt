/*
 * Converts a nullable string to a Uri, or null when it is null.
 */
package app.extensions

import android.net.Uri

fun String?.toUri(): Uri? = this?.let { Uri.parse(it) }
