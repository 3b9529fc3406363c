/*
 * Provides helpers for resolving theme attributes, opening a URL in a viewer activity, and parsing
 * integers leniently.
 */
package utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt

@ColorInt
fun Context.getColorAttr(@AttrRes attr: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    return value.data
}

fun Context.openUrl(url: String) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * For example, " 42 " gives 42, while null, blank or "4x" gives 0.
 */
fun String?.parseInt(): Int = this?.trim()?.toIntOrNull() ?: 0
