package base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.daltano.materialpreference.PreferenceFragmentMaterial
import com.daltano.ping.R

abstract class BaseActivity : AppCompatActivity(), FragmentManager.OnBackStackChangedListener,
    PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    /** The pager is active while foreground updates are on. */
    private var foregroundUpdates = false

    fun setForegroundUpdates(enabled: Boolean) {
        foregroundUpdates = enabled
    }

    /**
     * This only reflects the last value passed to setForegroundUpdates.
     */
    fun isPagerActive() = foregroundUpdates

    /** The fragment that shows the nested preference screen named by [key]. */
    open fun createFragment(key: String?): PreferenceFragmentMaterial? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here so that subclasses overriding onBackStackChanged hear every back stack
        // change.
        supportFragmentManager.addOnBackStackChangedListener(this)
    }

    override fun onBackStackChanged() {}

    override fun onPreferenceStartScreen(caller: PreferenceFragmentCompat, pref: PreferenceScreen): Boolean {
        // Returning false marks the screen as not handled here; no transaction is made.
        val fragment = createFragment(pref.key) ?: return false
        // The new fragment takes its screen title from the activity's.
        title = pref.title
        // The back stack entry is named by the screen key, so Back returns to the screen that
        // opened it.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, javaClass.simpleName)
            .addToBackStack(pref.key)
            .commit()
        return true
    }
}
