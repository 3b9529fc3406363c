package prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/** The app's default SharedPreferences, the store the settings screen writes. */
class Preferences private constructor() {

    /**
     * The instance and the companion read the same default store.
     */
    fun getPrefs(context: Context): SharedPreferences = getSharedPreferences(context)

    companion object {
        val instance = Preferences()

        fun getSharedPreferences(context: Context): SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)
    }
}
