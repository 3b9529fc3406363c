// Stand-in for the Google Mobile Ads AdView: only what the app calls; not the real SDK.
// A loaded ad is a plain 50dp box with the word "Ad"; nothing is fetched.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private var loaded = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics)
        color = Color.BLACK
    }

    /**
     * Needs no ad size or unit ID here; the SDK throws without them.
     */
    fun loadAd(request: AdRequest) {
        if (!loaded) {
            loaded = true
            requestLayout()
            invalidate()
        }
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {
        loaded = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = if (loaded) (50 * resources.displayMetrics.density).toInt() else 0
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!loaded) return
        canvas.drawColor(Color.LTGRAY)
        canvas.drawText("Ad", width / 2f, (height - paint.ascent() - paint.descent()) / 2f, paint)
    }
}
