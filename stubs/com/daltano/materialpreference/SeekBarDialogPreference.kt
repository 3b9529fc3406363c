// Stand-in for the app maker's material preference library: only what the app calls; not the real library.
package com.daltano.materialpreference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.SeekBarPreference

open class SeekBarDialogPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SeekBarPreference(context, attrs) {

    fun setValueFormatter(formatter: (Int) -> String) {
        summaryProvider = SummaryProvider<SeekBarDialogPreference> { formatter(it.value) }
    }

    // Seek bar drags store the value without a rebind, so rebind here to refresh the summary.
    override fun persistInt(value: Int): Boolean =
        super.persistInt(value).also { if (summaryProvider != null) notifyChanged() }
}
