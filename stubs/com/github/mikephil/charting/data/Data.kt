// Stand-in for MPAndroidChart's line data classes: only what MainActivity calls; not the real library.
package com.github.mikephil.charting.data

import android.graphics.Color

class Entry(val x: Float, val y: Float)

class LineDataSet(var values: List<Entry>, var label: String?) {
    enum class Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    var mode = Mode.LINEAR
    var color = Color.CYAN
    var fillColor = Color.CYAN
    var fillAlpha = 85
    var fillEnabled = false
        private set

    fun setDrawFilled(enabled: Boolean) {
        fillEnabled = enabled
    }

    // Look-only settings: no circles or highlights are drawn.
    fun setDrawCircles(enabled: Boolean) {}

    fun setCircleColor(color: Int) {}

    fun setDrawHighlightIndicators(enabled: Boolean) {}
}

class LineData(vararg dataSets: LineDataSet) {
    val dataSets = dataSets.toList()

    fun getDataSetByIndex(index: Int): LineDataSet? = dataSets.getOrNull(index)

    // No value labels are drawn.
    fun setValueTextSize(size: Float) {}

    fun setDrawValues(enabled: Boolean) {}

    // Nothing is cached, so there is nothing to recompute.
    fun notifyDataChanged() {}
}
