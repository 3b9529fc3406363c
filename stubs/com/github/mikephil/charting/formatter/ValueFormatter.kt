// Stand-in for MPAndroidChart's ValueFormatter: only what MainActivity calls; not the real library.
package com.github.mikephil.charting.formatter

abstract class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()
}
