/*
 * Runs the real start path from MainActivity's menu against a loopback server and checks the
 * alerts. Sounds are tracked through Robolectric's media player shadow and vibration through the
 * vibrator shadow. The tests also cover the battery limit and the notification's stop action. Each
 * test writes preferences, clicks Start, then uses waitUntil to idle the main looper while the
 * service pings in the background.
 */
package app.ping.monitor

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.os.VibratorManager
import com.daltano.ping.R
import com.daltano.ping.activity.MainActivity
import com.daltano.ping.core.TaskService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.shadows.util.DataSource
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class PingServiceAlertsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Port 0 picks a free port on loopback. Closing the socket makes pings to it fail.
     */
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private var service: ServiceController<TaskService>? = null
    /**
     * Reads the default vibrator's shadow through VibratorManager.
     */
    private val vibrator get() = Shadow.extract<ShadowVibrator>(app.getSystemService(VibratorManager::class.java).defaultVibrator)

    @After
    fun tearDown() {
        // The service is destroyed first, so its monitor stops before the server and Koin go away.
        service?.destroy()
        server.close()
        stopKoin()
    }

    /**
     * The scale is 100, so the level is a percentage: 15 means 15%.
     */
    private fun setBattery(level: Int) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
    )

    /** Clicks Start in MainActivity and runs the service it asks for; null when the app starts none. */
    private fun clickStart(): TaskService? {
        // commit writes synchronously, so the activity and service read these values. With
        // ping_interval 1 a ping goes out every second.
        prefs.edit().putString("host", "http://127.0.0.1:${server.localPort}/").putInt("ping_interval", 1).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.action_start)
        // When the app refuses to start, no service intent is queued and null is returned.
        val intent = shadowOf(app).nextStartedService ?: return null
        // Robolectric only records started services, so the intent MainActivity sent is used to
        // build and run one.
        service = Robolectric.buildService(TaskService::class.java, intent).create().startCommand(0, 1)
        return service!!.get()
    }

    /** Switches the alerts on with a playable sound per key; returns the players in the order the service makes them. */
    private fun alerts(vararg flagAndSound: String): List<ShadowMediaPlayer> {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every MediaPlayer created from now on is recorded, in creation order.
        ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
        // The vibration length becomes the shadow's milliseconds, so 300 here is the value the
        // tests wait for.
        val edit = prefs.edit().putBoolean("enable_vibration", true).putInt("vibrate_length", 300)
        for (i in flagAndSound.indices step 2) {
            val uri = "content://" + flagAndSound[i + 1]
            // Registers the URI as a 1000 ms source with no preparation delay, so the shadow
            // player can start it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), ShadowMediaPlayer.MediaInfo(1000, 0))
            edit.putBoolean(flagAndSound[i], true).putString(flagAndSound[i + 1], uri)
        }
        edit.commit()
        return players
    }

    @Test
    fun playsSoundAndVibratesWhenRepliesLineUpWhenTheConnectionDropsAndWhenItComesBack() {
        val playing = alerts(
            "notify_on_connection_ok", "sound_on_connection_ok", "notify_on_connected", "sound_on_connected",
            "notify_on_disconnected", "sound_on_disconnected"
        )
        // Two replies in a row trigger the connection-ok alert.
        prefs.edit().putInt("good_counter", 2).commit()
        clickStart()
        // Player indexes follow the service's creation order, which the sourceUri checks pin down:
        // 0 is connection ok, 1 is connected, 2 is disconnected.
        waitUntil { playing[0].state == ShadowMediaPlayer.State.STARTED && vibrator.milliseconds == 300L }
        assertEquals(Uri.parse("content://sound_on_connection_ok"), playing[0].sourceUri)

        // The length changes mid-run, so a 400 ms vibration can only come from the disconnect
        // alert, read after this edit.
        prefs.edit().putInt("vibrate_length", 400).commit()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        // A null active network is how the test drops the connection. The old value is kept so it
        // can be restored.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        waitUntil { playing[2].state == ShadowMediaPlayer.State.STARTED && vibrator.milliseconds == 400L }
        assertEquals(Uri.parse("content://sound_on_disconnected"), playing[2].sourceUri)

        shadowOf(connectivity).setActiveNetworkInfo(network)
        waitUntil { playing[1].state == ShadowMediaPlayer.State.STARTED }
        assertEquals(Uri.parse("content://sound_on_connected"), playing[1].sourceUri)
    }

    @Test
    fun timeoutsLiningUpPlayTheConnectionBadSoundOncePerRun() {
        val playing = alerts("notify_on_connection_bad", "sound_on_connection_bad")
        // Closing the server before start makes every ping fail, and the second failure in a row
        // triggers the alert.
        prefs.edit().putInt("bad_counter", 2).commit()
        server.close()
        clickStart()
        waitUntil { playing[0].state == ShadowMediaPlayer.State.STARTED && vibrator.milliseconds == 300L }
        assertEquals(Uri.parse("content://sound_on_connection_bad"), playing[0].sourceUri)
        ShadowVibrator.reset()
        // At one ping per second, 2.5 s spans two more failures. Zero vibration shows the alert
        // does not repeat within the run.
        Thread.sleep(2500)
        assertEquals(0L, vibrator.milliseconds)
    }

    @Test
    fun startIsRefusedAtTheBatteryLimitAndTheServiceStopsWhenTheBatteryReachesIt() {
        prefs.edit().putBoolean("enable_battery_limit", true).putInt("battery_limit_level", 15).commit()
        // A level equal to the limit already refuses the start and shows a toast.
        setBattery(15)
        assertNull(clickStart())
        assertEquals(app.getString(R.string.battery_limit_reached), ShadowToast.getTextOfLatestToast())

        // At 16 the start goes ahead, and the toast count stays at 1.
        setBattery(16)
        clickStart()!!
        assertEquals(1, ShadowToast.shownToastCount())
        setBattery(15)
        // Idling delivers the battery broadcast to the running service, which shows a second toast
        // and stops itself.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(TaskService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun theNotificationsStopActionStopsTheService() {
        val notification = shadowOf(clickStart()!!).lastForegroundNotification
        // The first action of the foreground notification is Stop, and sending its PendingIntent
        // leads to stopService.
        notification.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TaskService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
