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
    private var circles = true
    private var circleColor = Color.CYAN
    private var highlightIndicators = true

    fun setDrawFilled(enabled: Boolean) {
        fillEnabled = enabled
    }

    fun setDrawCircles(enabled: Boolean) {
        circles = enabled
    }

    fun setCircleColor(color: Int) {
        circleColor = color
    }

    fun setDrawHighlightIndicators(enabled: Boolean) {
        highlightIndicators = enabled
    }
}

class LineData(vararg dataSets: LineDataSet) {
    val dataSets = dataSets.toList()
    private var valueTextSize = 10f
    private var drawValues = true

    fun getDataSetByIndex(index: Int): LineDataSet? = dataSets.getOrNull(index)

    fun setValueTextSize(size: Float) {
        valueTextSize = size
    }

    fun setDrawValues(enabled: Boolean) {
        drawValues = enabled
    }

    // Nothing is cached, so there is nothing to recompute.
    fun notifyDataChanged() {}
}
