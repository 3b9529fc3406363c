// Stand-in for MPAndroidChart's chart components: only what MainActivity calls; not the real library.
// Look-only settings are taken and ignored: no labels, gridlines or axis lines are drawn.
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
    var textColor = Color.BLACK
}

class Description : ComponentBase()

open class AxisBase : ComponentBase() {
    /**
     * Fixed here; the library derives both from data unless set.
     */
    var axisMinimum = 0f
    var axisMaximum = 1f
    var valueFormatter: ValueFormatter? = null

    fun setLabelCount(count: Int, force: Boolean) {}

    fun setDrawGridLines(enabled: Boolean) {}

    fun setDrawAxisLine(enabled: Boolean) {}
}

class YAxis : AxisBase() {
    enum class YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    fun setPosition(position: YAxisLabelPosition) {}

    fun setDrawZeroLine(enabled: Boolean) {}
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    var position = XAxisPosition.TOP
}
