/*
 * Tests the settings screens through their real row views. It covers opening from the main menu,
 * rows that toggle values or start other screens, and nested screens with formatted seek-bar
 * summaries. It also covers the restore-defaults confirmation and rows that lock while the ping
 * service runs. row() finds each row's view in the fragment's RecyclerView, so clicks take the
 * same path as a user's tap. Results are read back through a shared PingPreferences. The fragment
 * is looked up by its SettingsActivity tag on every use, not held.
 */
package settings

import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceGroupAdapter
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.daltano.ping.R
import com.daltano.ping.activity.AboutActivity
import com.daltano.ping.activity.MainActivity
import com.daltano.ping.activity.SettingsActivity
import com.daltano.ping.core.TaskService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    @After
    fun tearDown() = stopKoin()

    private val app = RuntimeEnvironment.getApplication()
    private val settings = PingPreferences(app)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().also { idle() }

    /**
     * The cast fails the test if another fragment type holds that tag.
     */
    private fun fragment(activity: SettingsActivity) =
        activity.supportFragmentManager.findFragmentByTag("SettingsActivity") as SettingsFragment

    private fun pref(activity: SettingsActivity, key: String) = fragment(activity).findPreference<Preference>(key)!!

    /** The row's view in the fragment's list, as the user taps it. */
    private fun row(activity: SettingsActivity, key: String): View {
        // Measured and laid out by hand at 720 by 9999 pixels so rows far down the list are bound
        // too. Otherwise findViewHolderForAdapterPosition could give null for them.
        val list = fragment(activity).listView.apply { measure(0, 0); layout(0, 0, 720, 9999) }
        // Maps the preference key to its position in the adapter.
        val position = (list.adapter as PreferenceGroupAdapter).getPreferenceAdapterPosition(key)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun opensFromMainMenuWithRowsThatAct() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_settings, 0)
        // The settings activity is built from the intent the main menu's settings action recorded.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
        assertEquals("Settings", activity.title)
        // Expected summaries on a fresh run: a 15% battery limit, the about row's text, and a
        // denied notification permission, since none is granted here.
        assertEquals(listOf("15%", "2.6.1", app.getString(R.string.summ_notification_permission_denied)),
            listOf("battery_limit_level", "about", "notification_permission").map { pref(activity, it).summary })
        assertEquals(app.getString(R.string.battery_optimization_enabled), pref(activity, "battery_optimization").title)
        // One tap on the row must switch the battery limit on.
        row(activity, "enable_battery_limit").performClick()
        assertTrue(settings.isEnableBatteryLimit)
        // Each tap is followed at once by taking its recorded intent, so started[i] belongs to the
        // i-th key.
        val started = listOf("about", "battery_optimization", "notification_permission")
            .map { row(activity, it).performClick(); shadowOf(activity).nextStartedActivity }
        assertEquals(AboutActivity::class.java.name, started[0].component!!.className)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started[1].action)
        assertEquals("package:com.daltano.ping", started[2].dataString)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
        // Navigating up must finish the screen and start MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun nestedScreensShowTitleAndFormattedValuesAndStoreWhatPingReads() {
        val activity = open().get()
        row(activity, "screen_ping").performClick()
        idle()
        assertEquals("Ping", activity.title)
        val seekBars = listOf("ping_interval", "number_of_status", "good_counter", "bad_counter")
        assertEquals(listOf("2 seconds", "20", "3 consecutive", "5 consecutive"), seekBars.map { pref(activity, it).summary })
        // One DPAD_RIGHT press on each seek bar moves it one step: interval 2→3, status 20→22,
        // good 3→4 and bad 5→6. So the status count steps by 2.
        val right = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        seekBars.forEach { row(activity, it).findViewById<SeekBar>(androidx.preference.R.id.seekbar).onKeyDown(right.keyCode, right) }
        assertEquals(listOf(3, 22, 4, 6), listOf(settings.pingInterval, settings.numberOfStatus, settings.goodCounter, settings.badCounter))
        // Back returns from the nested screen to the root, and the root title comes back.
        activity.onBackPressed()
        idle()
        assertEquals("Settings", activity.title)
        row(activity, "subscreen_sound").performClick()
        idle()
        assertEquals("Alerts", activity.title)
        assertEquals("200 ms", pref(activity, "vibrate_length").summary)
        // Each of these starts off, so one tap each must turn every one on.
        listOf("notify_on_connected", "notify_on_connection_ok", "notify_on_connection_bad", "notify_on_disconnected", "enable_vibration")
            .forEach { row(activity, it).performClick() }
        assertTrue(settings.isNotifyOnConnected && settings.isNotifyOnConnectionOk && settings.isNotifyOnConnectionBad &&
            settings.isNotifyOnDisconnected && settings.isEnableVibration)
    }

    @Test
    fun restoreAsksFirstAndCancelChangesNothing() {
        // Writes values that differ from the defaults, so a restore can be seen.
        settings.prefs.edit().putInt("battery_limit_level", 30).putString("host", "http://127.0.0.1/").commit()
        val controller = open()
        // NEGATIVE runs first. On the second pass the assert at the top of the loop proves cancel
        // left 30 in place, then POSITIVE restores the defaults.
        for (button in listOf(WhichButton.NEGATIVE, WhichButton.POSITIVE)) {
            assertEquals(30, settings.batteryLimitLevel)
            row(controller.get(), "restore_default").performClick()
            (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(button).performClick()
            idle()
        }
        assertEquals(listOf(15, "http://google.com/"), listOf(settings.batteryLimitLevel, settings.host))
        assertEquals("content://settings/system/notification_sound", settings.soundOnConnected)
        // The row summary must reflect the restored value without reopening the screen.
        assertEquals("15%", pref(controller.get(), "battery_limit_level").summary)
    }

    @Test
    fun rowsLockWhileServiceRunsAndUnlockWhenItStops() {
        // A listening loopback socket for the started service to ping. It is closed at the end.
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        settings.host = "http://127.0.0.1:${server.localPort}/"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_start, 0)
        // Robolectric does not run started services, so this one is driven by hand from the intent
        // the start action recorded.
        val service = Robolectric.buildService(TaskService::class.java, shadowOf(main).nextStartedService).create().startCommand(0, 1)
        val controller = open()
        val locked = listOf("screen_ping", "subscreen_sound", "restore_default", "battery_limit_level",
            "enable_battery_limit", "vibrate_length", "enable_vibration")
        // All seven rows must be disabled while the service runs.
        assertTrue(locked.none { pref(controller.get(), it).isEnabled })
        // The snackbar action must stop the service, which shows up as a recorded stopped-service
        // intent.
        controller.get().findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(TaskService::class.java.name, shadowOf(controller.get()).nextStoppedService.component!!.className)
        // The service is destroyed by hand. After idling, every row must be enabled again.
        service.destroy()
        idle()
        assertTrue(locked.all { pref(controller.get(), it).isEnabled })
        server.close()
    }
}
