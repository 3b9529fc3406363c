/*
 * Drives the TaskService monitor end to end and reads what MainActivity and the notification show:
 * status rows, signal icon and the statistics page. Hosts are loopback sockets: one answering
 * server, one closed port, an unknown name, or a SOCKS proxy that delays each reply on both
 * clocks. Each test writes preferences through the shared editor, starts the service, then uses
 * waitUntil until the expected row appears.
 */
package app.ping.monitor

import android.app.Notification.EXTRA_TEXT
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.Looper
import android.os.Vibrator
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.daltano.ping.R
import com.daltano.ping.activity.MainActivity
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread

/** PingService is instrumented: it times pings on Robolectric's clock, which only the test moves (frames take no time). */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.ping.monitor"])
class PingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<ServerSocket>()
    /**
     * Its port is open, so pings connect. Robolectric's clock does not move, so the reply time
     * shows as 0 ms.
     */
    private val answering = "http://127.0.0.1:${server().localPort}/"
    /**
     * Bound and then closed at once, so its port refuses connections. The screen reports these as
     * timeouts.
     */
    private val closedPort = "http://127.0.0.1:${server().apply { close() }.localPort}/"
    /**
     * For a good result the causes field shows "~".
     */
    private val good = listOf(app.getString(R.string.advice_ongood), "~")
    private val low = listOf(app.getString(R.string.advice_onlow), app.getString(R.string.cause_onlow))
    private val bad = listOf(app.getString(R.string.advice_onbad), app.getString(R.string.cause_onbad))
    /**
     * One editor is shared by the whole test. Values put on it, such as the alert flags, are
     * written by the commit inside start.
     */
    private val settings = PreferenceManager.getDefaultSharedPreferences(app).edit()
    private val network = app.getSystemService(ConnectivityManager::class.java)
    /**
     * Frame delay zero makes frame callbacks run as soon as the looper idles.
     */
    private val screen = Robolectric.buildActivity(MainActivity::class.java).setup().also { ShadowChoreographer.setFrameDelay(Duration.ZERO) }
    private var service: ServiceController<TaskService>? = null

    @After
    fun tearDown() {
        service?.destroy()
        screen.pause().stop().destroy()
        servers.forEach { it.close() }
        // Clears the proxy settings that replyAfter sets, so the next test connects directly.
        listOf("socksProxyHost", "socksProxyPort", "http.nonProxyHosts").forEach(System::clearProperty)
        stopKoin()
    }

    /**
     * Every server made here is closed in tearDown.
     */
    private fun server() = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).also { servers += it }

    /** Status rows have the ids 1, 2, ... from the newest. */
    private fun text(id: Int) = "${screen.get().findViewById<TextView>(id).text}"

    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1225)

    /** The newest status row, the notification's icon, then the statistics page. */
    private fun shown() = listOf(text(1), app.resources.getResourceEntryName(notification().smallIcon.resId)) +
        listOf(R.id.status_on_phone, R.id.advice, R.id.causes, R.id.reply_average, R.id.since).map(::text)

    private fun start(host: String, interval: Int) {
        // Any earlier run is destroyed first, so only one monitor pings at a time.
        service?.destroy()
        settings.putString("host", host).putInt("ping_interval", interval).commit()
        // No intent is given; the service reads the host and interval from preferences.
        service = Robolectric.buildService(TaskService::class.java).create().startCommand(0, 1)
    }

    /** ping_interval 60: every averaging window holds one sample, taken by the first status tick (1980 ms in). */
    private fun firstTick(host: String): List<String> {
        start(host, 60)
        // Start adds a "Connecting" row as row 1. When it has moved to row 2, exactly one tick has
        // added a row above it.
        waitUntil { text(2).startsWith("Connecting") }
        return shown()
    }

    /** A host answering in [millis] ms on both clocks: a SOCKS5 proxy, where the JVM's proxy client takes the pings. */
    private fun replyAfter(millis: Long): String {
        val proxy = server()
        // A daemon thread, so a proxy still blocked in accept does not keep the JVM alive.
        // runCatching ends the loop quietly once the socket closes.
        thread(isDaemon = true) {
            runCatching {
                while (true) proxy.accept().use {
                    // Reads the client's opening bytes, answers, then reads its connect request
                    // before delaying.
                    it.getInputStream().readNBytes(4)
                    it.getOutputStream().write(byteArrayOf(5, 0))
                    it.getInputStream().readNBytes(10)
                    // Both clocks move by millis: the real one for the proxy client, Robolectric's
                    // for PingService's timing.
                    Thread.sleep(millis)
                    ShadowSystemClock.advanceBy(Duration.ofMillis(millis))
                    it.getOutputStream().write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                    // Blocks until the client sends data or closes, so the connection is held
                    // until the ping ends.
                    it.getInputStream().read()
                }
            }
        }
        // These JVM properties send the pings' connections through the proxy.
        mapOf("socksProxyHost" to "127.0.0.1", "socksProxyPort" to "${proxy.localPort}", "http.nonProxyHosts" to "").forEach(System::setProperty)
        return "http://127.0.0.1:${proxy.localPort}/"
    }

    @Test
    fun startFromMenuShowsRepliesUntilStop() {
        val host = replyAfter(1200)
        // ping_interval 3 means a ping every 3 seconds.
        settings.putString("host", host).putInt("ping_interval", 3).commit()
        val menu = screen.get().findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction(R.id.action_start, 0)
        // Robolectric does not run the service MainActivity asked for, so it is built from that
        // intent.
        service = Robolectric.buildService(TaskService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertEquals("Connecting $host", "${shadowOf(service!!.get()).lastForegroundNotification.extras.get(EXTRA_TEXT)}")

        // Pings start every 3 s; each status tick, 1980 ms after one, shows its reply.
        waitUntil { text(3).startsWith("Connecting") }
        val replied = "Replied, time: 1200 ms"
        // Two ticks both show 1200 ms. On the default network that gives icon ic_signal_2 and
        // level Low, and the notification text shows the latest reply.
        assertEquals(listOf(replied, replied, "ic_signal_2", "Low", replied), listOf(text(2)) + shown().take(3) + "${notification().extras.get(EXTRA_TEXT)}")
        // The status background uses the same signal level as the icon.
        assertEquals(R.drawable.bg_signal_2, shadowOf(screen.get().findViewById<TextView>(R.id.status_on_phone).background).createdFromResId)

        assertTrue(menu.findItem(R.id.action_stop).isVisible)
        menu.performIdentifierAction(R.id.action_stop, 0)
        assertEquals(service!!.intent.component, shadowOf(app).nextStoppedService.component)
        // Robolectric only records the stop, so the test destroys the service itself.
        service!!.destroy()
        service = null
        // 3.5 s is longer than one ping interval. A "Stopped" row at the top and a visible Start
        // show that no tick followed the stop.
        Thread.sleep(3500)
        waitUntil { text(1) == "Stopped" && menu.findItem(R.id.action_start).isVisible }
    }

    @Test
    fun firstTickShowsTheLevelAdviceAndHealthOfEachOutcome() {
        // Each firstTick restarts the service, so every outcome is judged from a single sample.
        assertEquals(listOf("Replied, time: 0 ms", "ic_signal_4", "Excellent") + good + listOf("100%", "0ms"), firstTick(answering))
        assertEquals(listOf("Request timed out.", "ic_signal_1", "Bad") + bad + listOf("5.0%", "Timed out"), firstTick(closedPort))
        assertEquals(listOf("Could not reach http://nohost/", "ic_signal_1", "Bad") + bad + listOf("0.05%", "1999ms"), firstTick("http://nohost/"))
        // An inactive default network replaces the ping result: level 0 and placeholders
        // everywhere.
        shadowOf(network).setDefaultNetworkActive(false)
        val noNetwork = firstTick(answering)
        assertEquals(listOf("No network connection", "ic_signal_0", "No signal", "~", "~", "0.0%", "~"), noNetwork)
        // Back on the screen before the next tick: PingEvent brings the latest status and health again.
        screen.recreate()
        // The condition is already true, so this just idles the looper once for the recreated
        // screen.
        waitUntil { true }
        assertEquals(noNetwork, shown())
    }

    @Test
    fun wifiAndMobileHaveTheirOwnSignalAndAdviceBands() {
        for ((transport, millis, expected) in listOf(
            Triple(TRANSPORT_WIFI, 161L, listOf("ic_signal_2", "Low") + low + "91%"),
            Triple(TRANSPORT_WIFI, 1201L, listOf("ic_signal_1", "Bad") + bad + "39%"),
            Triple(TRANSPORT_CELLULAR, 200L, listOf("ic_signal_3", "Good") + good + "90%"),
            Triple(TRANSPORT_CELLULAR, 1400L, listOf("ic_signal_2", "Low") + bad + "30%"),
        )) {
            // Sets the active network's transport before each run, so the bands for that transport
            // apply.
            shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })
            // Elements 1 to 5 are the icon, level, advice, causes and reply average. For example,
            // 161 ms is already Low on Wi-Fi, while 200 ms is still Good on cellular.
            assertEquals("$millis ms", expected, firstTick(replyAfter(millis)).subList(1, 6))
        }
    }

    @Test
    fun alertWaitsForItsCountOfConsecutiveRepliesOrTimeouts() {
        // Every alert on; it shows as the vibration.
        settings.putBoolean("enable_vibration", true).putInt("good_counter", 3).putInt("bad_counter", 2)
        listOf("connected", "connection_ok", "connection_bad", "disconnected").forEach { settings.putBoolean("notify_on_$it", true) }
        val vibrator = app.getSystemService(Vibrator::class.java)
        for ((host, expected) in listOf(answering to listOf(false, false, true), closedPort to listOf(false, true))) {
            // Clears the previous run's vibration, so each run starts from not vibrating.
            vibrator.cancel()
            start(host, 1)
            // For tick i, waits until "Connecting" sits at row i + 2 (i + 1 ticks done) and then
            // samples the vibrator.
            assertEquals(expected, expected.indices.map { waitUntil { text(it + 2).startsWith("Connecting") }; shadowOf(vibrator).isVibrating })
        }
    }
}

/** Runs the main looper until [done] holds, failing after 8 s; the other tests that wait on background work use it too. */
internal fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 8000
    // Idles the looper before each check, so main-thread work posted by background threads runs
    // first.
    while (shadowOf(Looper.getMainLooper()).idle().let { !done() }) {
        assertTrue(System.currentTimeMillis() < end)
        // The pause lets the service's background threads make progress between checks.
        Thread.sleep(50)
    }
}
