// Stand-in for MPAndroidChart's LineChart: only what MainActivity calls; not the real library.
// Draws the first data set as a filled polyline; no labels, gridlines or smoothing.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData

class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    val description = Description()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    val xAxis = XAxis()
    var isDragEnabled = true
    lateinit var data: LineData

    private val offsets = FloatArray(4)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Path()
    private val fill = Path()

    // The stand-in takes no touch input.
    fun setTouchEnabled(enabled: Boolean) {}

    /**
     * Ignored in this stub. In MPAndroidChart it turns gesture zoom on or off for both axes.
     */
    fun setScaleEnabled(enabled: Boolean) {}

    fun setViewPortOffsets(left: Float, top: Float, right: Float, bottom: Float) {
        offsets[0] = left
        offsets[1] = top
        offsets[2] = right
        offsets[3] = bottom
        invalidate()
    }

    /**
     * Only redraws here. MPAndroidChart's version also recomputes axis ranges and offsets from the
     * data.
     */
    fun notifyDataSetChanged() {
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!::data.isInitialized) return
        val set = data.getDataSetByIndex(0) ?: return
        val values = set.values
        val l = offsets[0]
        val t = offsets[1]
        val r = width - offsets[2]
        val b = height - offsets[3]
        if (values.isEmpty() || r <= l || b <= t) return

        // Ranges come only from the axis fields (0 to 1 unless set). MPAndroidChart derives unset
        // ranges from the data.
        val xSpan = (xAxis.axisMaximum - xAxis.axisMinimum).takeIf { it != 0f } ?: 1f
        val ySpan = (axisLeft.axisMaximum - axisLeft.axisMinimum).takeIf { it != 0f } ?: 1f
        fun px(x: Float) = l + (x - xAxis.axisMinimum) / xSpan * (r - l)
        fun py(y: Float) = b - (y - axisLeft.axisMinimum) / ySpan * (b - t)
        line.reset()
        values.forEachIndexed { i, e ->
            if (i == 0) line.moveTo(px(e.x), py(e.y)) else line.lineTo(px(e.x), py(e.y))
        }

        canvas.save()
        canvas.clipRect(l, t, r, b)
        if (set.fillEnabled) {
            fill.set(line)
            fill.lineTo(px(values.last().x), b)
            fill.lineTo(px(values.first().x), b)
            fill.close()
            paint.style = Paint.Style.FILL
            paint.color = set.fillColor
            paint.alpha = set.fillAlpha
            canvas.drawPath(fill, paint)
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = resources.displayMetrics.density
        paint.color = set.color
        canvas.drawPath(line, paint)
        canvas.restore()
    }
}
