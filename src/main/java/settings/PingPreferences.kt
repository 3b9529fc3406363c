/*
 * Exposes the app's stored settings as typed read-only properties, plus one writable host, all
 * backed by a single SharedPreferences taken from Preferences.instance. Each getter reads the
 * store again on every access, so callers always see the latest written value rather than a copy
 * taken at construction. The companion's resetToDefaults writes the same fallback values the
 * getters use for the host and the integer settings, so after a reset the stored values and the
 * fallbacks agree.
 */
package settings

import android.content.Context
import android.content.SharedPreferences

import prefs.Preferences

/**
 * User settings wrapper
 *
 * @property prefs User preferences
 */
class PingPreferences(context: Context) {

    /**
     * Fetched once per instance; every getter below reads through this reference.
     */
    val prefs: SharedPreferences = Preferences.instance.getPrefs(context)

    val badCounter: Int
        get() = prefs.getInt("bad_counter", 5)

    val batteryLimitLevel: Int
        get() = prefs.getInt("battery_limit_level", 15)

    val goodCounter: Int
        get() = prefs.getInt("good_counter", 3)

    val numberOfStatus: Int
        get() = prefs.getInt("number_of_status", 20)

    val pingInterval: Int
        get() = prefs.getInt("ping_interval", 2)

    val soundOnConnected: String?
        get() = prefs.getString("sound_on_connected", null)

    val soundOnConnectionBad: String?
        get() = prefs.getString("sound_on_connection_bad", null)

    val soundOnConnectionOk: String?
        get() = prefs.getString("sound_on_connection_ok", null)

    val soundOnDisconnected: String?
        get() = prefs.getString("sound_on_disconnected", null)

    val vibrateLength: Int
        get() = prefs.getInt("vibrate_length", 200)

    val isEnableBatteryLimit: Boolean
        get() = prefs.getBoolean("enable_battery_limit", false)

    val isEnableVibration: Boolean
        get() = prefs.getBoolean("enable_vibration", false)

    val isNotifyOnConnected: Boolean
        get() = prefs.getBoolean("notify_on_connected", false)

    val isNotifyOnConnectionBad: Boolean
        get() = prefs.getBoolean("notify_on_connection_bad", false)

    val isNotifyOnConnectionOk: Boolean
        get() = prefs.getBoolean("notify_on_connection_ok", false)

    val isNotifyOnDisconnected: Boolean
        get() = prefs.getBoolean("notify_on_disconnected", false)

    /**
     * The elvis fallback covers a stored null, which getString can return even when given a
     * non-null default; apply() updates the in-memory value at once and writes to disk
     * asynchronously.
     */
    var host: String
        get() = prefs.getString("host", "http://google.com/") ?: "http://google.com/"
        set(value) = prefs.edit().putString("host", value).apply()

    companion object DEFAULTS {
        // Booleans and sound settings are left as they are, and darkMode is written although no
        // getter here reads it.
        fun resetToDefaults(context: Context) {
            Preferences.instance.getPrefs(context).edit()
                    .putString("host", "http://google.com/")
                    .putInt("ping_interval", 2)
                    .putInt("number_of_status", 20)
                    .putInt("good_counter", 3)
                    .putInt("bad_counter", 5)
                    .putInt("vibrate_length", 200)
                    .putInt("battery_limit_level", 15)
                    .putString("darkMode", "disable")
                    .apply()
        }
    }
}
