/*
 * Inflates the main activity layout and looks up its views once. Callers reach them as fields of
 * root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.daltano.ping.R
import com.google.android.gms.ads.AdView
import me.relex.circleindicator.CircleIndicator

/** View binding of layout/activity_main.xml. */
class ActivityMainBinding private constructor(val root: View) {
    /**
     * Each field is resolved by id when the binding is built, so all these ids must exist in the
     * layout.
     */
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val viewPager: ViewPager = root.findViewById(R.id.viewPager)
    val pageIndicator: CircleIndicator = root.findViewById(R.id.pageIndicator)
    val container: ViewGroup = root.findViewById(R.id.container)
    val adWrapper: FrameLayout = root.findViewById(R.id.adWrapper)
    val adView: AdView = root.findViewById(R.id.adView)

    companion object {
        // There is no parent, so the root's own layout attributes are not applied until it is
        // attached.
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
