package app.util

import android.view.View
import android.view.ViewGroup

object ViewMargins {
    /**
     * Sets the view's margins given in dp, if its layout params support margins.
     */
    fun setMarginsDp(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        if (view.layoutParams is ViewGroup.MarginLayoutParams) {
            // Density converts dp to pixels, e.g. 8 dp at density 2.75 gives 22 px after
            // truncation.
            val dpi = view.context.resources.displayMetrics.density
            val margins = view.layoutParams as ViewGroup.MarginLayoutParams
            margins.setMargins((dpi * left).toInt(), (dpi * top).toInt(), (dpi * right).toInt(), (dpi * bottom).toInt())
            // Needed so the new margins take effect in the next layout pass.
            view.requestLayout()
        }
    }
}
