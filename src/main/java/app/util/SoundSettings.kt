/*
 * Holds app-wide setting helpers: it applies the stored dark mode choice to AppCompat and restores
 * sound preferences. Resetting first restores the shared defaults and then writes the same
 * notification sound URI to the four sound preference keys.
 */
package app.util

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import prefs.Preferences
import settings.PingPreferences.DEFAULTS

object SoundSettings {

    fun applyDarkMode(preferences: SharedPreferences) {
        // A missing preference or any value not listed below falls through to MODE_NIGHT_NO.
        when (preferences.getString("darkMode", null)) {
            "enable" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            "followSystem" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            "batteryBased" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
            "dayBased" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_TIME)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    /**
     * Use system ringtone if it has "Read external storage" permission. Otherwise use
     *
     * content://settings/system/notification_sound
     */
    fun getDefaultSoundUri(context: Context): String {
        // The system default ringtone URI is used only when read storage permission is granted; in
        // every other case the fixed notification sound settings URI is returned.
        return if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Settings.System.DEFAULT_RINGTONE_URI?.toString()
                ?: "content://settings/system/notification_sound"
        } else {
            "content://settings/system/notification_sound"
        }
    }

    fun resetSounds(context: Context) {
        // The sound keys are written after this reset, so they end up with the URI from
        // getDefaultSoundUri whatever the reset stored. apply() saves the values asynchronously.
        DEFAULTS.resetToDefaults(context)

        val defaultSoundUri = getDefaultSoundUri(context)
        Preferences.instance.getPrefs(context).edit()
            .putString("sound_on_connected", defaultSoundUri)
            .putString("sound_on_disconnected", defaultSoundUri)
            .putString("sound_on_connection_ok", defaultSoundUri)
            .putString("sound_on_connection_bad", defaultSoundUri)
            .apply()
    }

}
