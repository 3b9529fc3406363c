// Stand-in for MPAndroidChart's chart components: only what MainActivity calls; not the real library.
// Look-only settings are stored but not drawn (no labels, gridlines or axis lines).
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
    var textColor = Color.BLACK
}

class Description : ComponentBase()

open class AxisBase : ComponentBase() {
    var axisMinimum = 0f
    var axisMaximum = 1f
    var valueFormatter: ValueFormatter? = null
    private var labelCount = 6
    private var gridLines = true
    private var axisLine = true

    fun setLabelCount(count: Int, force: Boolean) {
        labelCount = count
    }

    fun setDrawGridLines(enabled: Boolean) {
        gridLines = enabled
    }

    fun setDrawAxisLine(enabled: Boolean) {
        axisLine = enabled
    }
}

class YAxis : AxisBase() {
    enum class YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    private var labelPosition = YAxisLabelPosition.OUTSIDE_CHART
    private var zeroLine = false

    fun setPosition(position: YAxisLabelPosition) {
        labelPosition = position
    }

    fun setDrawZeroLine(enabled: Boolean) {
        zeroLine = enabled
    }
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    var position = XAxisPosition.TOP
}
