// Stand-in for the app maker's material preference library: only what the app calls; not the real library.
package com.daltano.materialpreference

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.ColorInt

open class IndicatorPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    fun setIndicatorColor(@ColorInt color: Int) {
        val drawable = icon?.mutate() ?: return
        drawable.setTint(color)
        icon = drawable
        // setIcon skips the rebind when it gets the same instance back.
        notifyChanged()
    }
}
