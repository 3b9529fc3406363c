/*
 * Probes a configured host over HTTP at a fixed interval and turns each result into a 0 to 4
 * signal level, rolling averages, a status history and health text. These are posted over EventBus
 * and shown in an ongoing notification. onStart loads settings, allocates the history, registers
 * with EventBus and a broadcast receiver, and creates sound players. showNotification must run
 * after it, because it needs host and notificationIcons; it starts the foreground notification and
 * calls startCheck, which schedules two tickers. The probe ticker writes mTotalTime and
 * mStatusText, and the status ticker, started with a 1980 ms delay, reads and classifies them.
 * onStop cancels both tickers and releases everything.
 */
package app.ping.monitor

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.daltano.ping.R
import com.daltano.ping.activity.MainActivity
import com.daltano.ping.core.TaskService
import kotlinx.coroutines.Job
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import settings.PingPreferences
import app.extensions.toUri
import app.timer.Ticker
import app.util.DurationFormatter
import app.util.NetworkUtils
import app.util.SoundPlayer
import app.util.VibratorHelper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import kotlin.math.min

/**
 * Its lifecycle runs through BaseMonitor's onStart, onStop(fromUser) and showNotification
 * overrides, and PingPreferences is injected lazily through Koin.
 */
class PingService(private val context: Context) : BaseMonitor(), KoinComponent {

    /**
     * Empty marker event. While the instance is registered, between onStart and onStop, receiving
     * one makes it re-post the menu refresh, the status list and the health event, so a screen can
     * catch up on the current state.
     */
    class PingEvent

    private val settings by inject<PingPreferences>()

    /**
     * The hosting context supplies these. Every call here passes id 1225, so each update replaces
     * the same notification that startForegroundNotification first showed.
     */
    interface Listener {
        fun postNotification(notification: Notification, id: Int)

        fun startForegroundNotification(notification: Notification, id: Int)
    }

    /**
     * A single instance is mutated in place and re-posted. In statuses, index 0 stays the empty
     * string set in onStart, index 1 holds the newest status and higher indices hold older ones.
     */
    private val statusList = MainActivity.StatusEvent()
    /**
     * Reused and re-posted on every status tick, so fields not refreshed this tick keep their
     * previous values.
     */
    private val healthEvent = MainActivity.HealthEvent()
    private var notifBuilder: NotificationCompat.Builder? = null
    private var cm: ConnectivityManager? = null
    /**
     * Written by initConnectivity on every probe tick and read by the status ticker, which then
     * treats a missing network as a 2000 ms sample.
     */
    private var bIsConnected = false
    private var bIsMobileOnline = false
    private var bIsConnectionEnabled = false
    private var bIsConnectionBadEnabled = false
    private var bIsConnectionOkEnabled = false
    private var bIsConnectionLostEnabled = false
    private var connectionBadSound: SoundPlayer? = null
    private var connectionOkSound: SoundPlayer? = null
    private var connectedSound: SoundPlayer? = null
    private var disconnectedSound: SoundPlayer? = null
    private var mStatusText: String? = null
    private var noNetText: String? = null
    private var host: String? = null
    /**
     * The long window resets after 60 / repeat samples and the short window after 16 / repeat.
     * With a 2 s interval they hold up to 30 and 8 samples.
     */
    private var timeSum = 0.0f
    private var timeSum2nd = 0.0f
    private var timeAverage = 0.0f
    private var timeAverageShort = 0.0f
    private var mSignalLevel = 0
    private var mSampleCount = 0
    private var mSampleCount2nd = 0
    /**
     * Shared between the tickers. A plain timeout in ping leaves the previous value, which the
     * status ticker then overrides with 1900 because of the status text.
     */
    private var mTotalTime = 0L
    private var startTime = 0L
    private var infoArray: Array<String>? = null
    private var vibrator: VibratorHelper? = null
    private var bIsVibrationEnabled = false
    /**
     * updateTick and healthTick count status ticks between the advice refresh and the health
     * refresh; repeat is the ping interval in seconds.
     */
    private var updateTick = 0
    private var healthTick = 0
    private var repeat = 0

    private val notificationIcons = IntArray(5)
    private val statusIcons = IntArray(5)
    /**
     * Index 0 is the current network flag and index 1 the previous one. startCheck seeds both with
     * the same value so the first tick reports no change.
     */
    private val connectionStates = booleanArrayOf(false, false)
    private val repliedHistory = BooleanArray(2)
    private val timedOutHistory = BooleanArray(2)
    /**
     * Indices 0 and 2 are this call's rising-edge marks for the replied and timed-out flags;
     * indices 1 and 3 hold the marks from the previous call.
     */
    private val stateUpdated = BooleanArray(4)

    private val listener = context as Listener

    private var okJob: Job? = null
    private var statusJob: Job? = null

    /**
     * Counts a network as connected only when it has a cellular or Wi-Fi transport, so any other
     * transport reads as not connected. Any exception leaves both flags false. The local cm
     * shadows the field of the same name.
     */
    private fun initConnectivity() {
        bIsConnected = false
        bIsMobileOnline = false
        try {
            val cm = context.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = cm.activeNetwork
                if (network != null) {
                    val nc = cm.getNetworkCapabilities(network)
                    if (nc != null) {
                        bIsMobileOnline = nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        bIsConnected = (bIsMobileOnline || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    }
                }
            } else {
                val netInfo = cm.activeNetworkInfo
                if (netInfo != null) {
                    bIsConnected = (netInfo.isConnected && (netInfo.type == ConnectivityManager.TYPE_WIFI || netInfo.type == ConnectivityManager.TYPE_MOBILE))
                    bIsMobileOnline = bIsConnected && netInfo.type == ConnectivityManager.TYPE_MOBILE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            bIsConnected = false
            bIsMobileOnline = false
        }
    }

    /**
     * Plays a sound at most once per transition. The sequence bad, then ok, then ok gives
     * repliedHistory [true,false], so stateUpdated[0] is true and stateUpdated[1] is false, and
     * the ok sound plays. The next ok call gives [true,true], which clears the mark, so it stays
     * silent. History advances only when this is called.
     */
    private fun notifyConnectionStateChanged(
        bIsReplied: Boolean, bIsTimedOut: Boolean
    ) {
        repliedHistory[1] = repliedHistory[0]
        repliedHistory[0] = bIsReplied
        timedOutHistory[1] = timedOutHistory[0]
        timedOutHistory[0] = bIsTimedOut

        // [2] marks a rising edge of the second flag, [0] of the first one; [3] and [1] keep the previous marks
        stateUpdated[3] = stateUpdated[2]
        stateUpdated[2] = bIsTimedOut != timedOutHistory[1] && bIsTimedOut
        stateUpdated[1] = stateUpdated[0]
        stateUpdated[0] = repliedHistory[0] != repliedHistory[1] && repliedHistory[0]

        // Both call sites pass opposite flags, so this condition holds for them.
        if (bIsReplied != bIsTimedOut) {
            if (stateUpdated[0] != stateUpdated[1] && stateUpdated[0]) {
                connectionOkSound?.play()
                if (bIsVibrationEnabled) {
                    vibrator?.vibrate(settings.vibrateLength.toLong())
                }
            }

            if (stateUpdated[2] != stateUpdated[3] && stateUpdated[2]) {
                connectionBadSound?.play()
                if (bIsVibrationEnabled) {
                    vibrator?.vibrate(settings.vibrateLength.toLong())
                }
            }
        }
    }

    /**
     * Shifts the history one slot toward the end and writes the newest status into index 1. With
     * numberOfStatus 3 the size is 5: [4]←[3], [3]←[2], [2]←[1], then [1] = mStatusText.
     */
    private fun pushStatus() {
        for (i in statusList.statuses.size - 1 downTo 1) {
            if (i == 1) statusList.statuses[i] = mStatusText else statusList.statuses[i] =
                statusList.statuses[i - 1]
        }
    }

    /**
     * Called once per status tick, so the counters turn ticks into roughly 16 s and 60 s periods
     * for a given repeat in seconds.
     */
    private fun updateHealth(signalLevel: Int, bIsMobileOnline: Boolean, timeAverage: Float, timeAverageShort: Float) {
        healthEvent.statusIndex = signalLevel
        if (++updateTick >= 16 / repeat) {
            updateTick = 0
            val res = context.resources
            // Mobile bands are looser than Wi-Fi: 150 ms counts as good on mobile, while on Wi-Fi
            // good ends at 160 ms. A short average of 2000 ms or more matches no band and falls to
            // the reset below.
            if (bIsMobileOnline) {
                when {
                    timeAverageShort <= 200f -> {
                        healthEvent.advice = res.getString(R.string.advice_ongood)
                        healthEvent.causes = "~"
                    }
                    timeAverageShort > 200f && timeAverageShort < 1400f -> {
                        healthEvent.advice = res.getString(R.string.advice_onlow)
                        healthEvent.causes = res.getString(R.string.cause_onlow)
                    }
                    timeAverageShort >= 1400f && timeAverageShort < 2000f -> {
                        healthEvent.advice = res.getString(R.string.advice_onbad)
                        healthEvent.causes = res.getString(R.string.cause_onbad)
                    }
                }
            } else {
                when {
                    timeAverageShort <= 160f -> {
                        healthEvent.advice = res.getString(R.string.advice_ongood)
                        healthEvent.causes = "~"
                    }
                    timeAverageShort > 160f && timeAverageShort < 1200f -> {
                        healthEvent.advice = res.getString(R.string.advice_onlow)
                        healthEvent.causes = res.getString(R.string.cause_onlow)
                    }
                    timeAverageShort >= 1200f && timeAverageShort < 2000f -> {
                        healthEvent.advice = res.getString(R.string.advice_onbad)
                        healthEvent.causes = res.getString(R.string.cause_onbad)
                    }
                }
            }
            if (timeAverageShort >= 2000f) {
                healthEvent.advice = "~"
                healthEvent.causes = "~"
            }
        }
        if (++healthTick >= 60 / repeat) {
            healthTick = 0
            // The average is mapped to a percentage where 2000 ms gives 0. For example, an average
            // of 130 gives 93.5, whose text "93.5" is cut to "93%". An average of 1900 gives
            // "5.0%", and an average of 0 gives "100%".
            val onlinePercentage = 100 - timeAverage / 20
            val healthAverage = onlinePercentage.toString()
            when {
                onlinePercentage < 10 -> {
                    healthEvent.replyAverage = healthAverage.substring(0, min(healthAverage.length, 4)) + "%"
                }
                onlinePercentage >= 10 && onlinePercentage < 100 -> {
                    healthEvent.replyAverage = healthAverage.substring(0, min(healthAverage.length, 2)) + "%"
                }
                onlinePercentage == 100.0f -> {
                    healthEvent.replyAverage = healthAverage.substring(0, min(healthAverage.length, 3)) + "%"
                }
            }
            // toInt truncates the average. Exactly 2000 happens when every sample had no network,
            // and exactly 1900 when every sample timed out; these two show as text instead.
            healthEvent.since = timeAverage.toInt().toString() + "ms"
            if (healthEvent.since == "2000ms") healthEvent.since = "~"
            if (healthEvent.since == "1900ms") healthEvent.since = "Timed out"
            // Same shift as pushStatus: [1] gets the newest percentage and index 0 is never
            // written here.
            for (i in healthEvent.healthArray.size - 1 downTo 1) {
                try {
                    if (i == 1) {
                        healthEvent.healthArray[i] = onlinePercentage
                    } else healthEvent.healthArray[i] = healthEvent.healthArray[i - 1]
                } catch (e: ArrayIndexOutOfBoundsException) {
                }
            }
        }
        // Measured from the startTime field set in onStart, not from the local variable of the
        // same name in ping.
        val sec = (System.currentTimeMillis() - startTime) / 1000
        healthEvent.lastHealth = DurationFormatter.formatDuration(context, sec)
        if (healthEvent.replyAverage.isNullOrEmpty()) healthEvent.replyAverage = "~"
        if (healthEvent.since.isNullOrEmpty()) healthEvent.since = "~"
        if (healthEvent.lastHealth.isNullOrEmpty()) healthEvent.lastHealth = "~"
        EventBus.getDefault().post(healthEvent)
    }

    /**
     * Fires only when the two stored flags differ. It stops both players first so the sounds never
     * overlap, then picks the sound from a fresh NetworkUtils.isOnline check rather than from the
     * stored flags.
     */
    private fun alertOnStateChange(states: BooleanArray?) {
        if (states != null) {
            if (states[0] != states[1]) {
                connectedSound?.stopSound()
                disconnectedSound?.stopSound()
                if (NetworkUtils.isOnline(context)) connectedSound?.play() else disconnectedSound?.play()
                if (bIsVibrationEnabled) vibrator?.vibrate(settings.vibrateLength.toLong())
            }
        }
    }

    /**
     * Times only connect(): no request is sent and no response is read, so the result is the time
     * to open the connection. The local startTime shadows the field of the same name.
     */
    private fun ping(url: URL) {
        mStatusText = "Request timed out."
        var httpURLConnection: HttpURLConnection? = null
        try {
            httpURLConnection = url.openConnection() as HttpURLConnection
            // 1900 ms stays under the 1980 ms delay that startCheck passes to scheduleDelayed.
            httpURLConnection.connectTimeout = 1900
            val startTime = System.currentTimeMillis()
            httpURLConnection.connect()
            mTotalTime = System.currentTimeMillis() - startTime
            mStatusText = "Replied, time: $mTotalTime ms"
        } catch (e: UnknownHostException) {
            // 1999 falls into band 1. This text is neither a timeout nor a reply, so it breaks
            // both the bad and the good counter runs.
            mStatusText = "Could not reach ${host!!}"
            mTotalTime = 1999L
        } catch (e: IOException) {
            mStatusText = "Request timed out."
        } catch (e: Exception) {
            mStatusText = "Request timed out."
        } finally {
            println(mStatusText)
            try {
                httpURLConnection?.disconnect()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The stop action from the notification is always handled. Battery changes are watched only
     * when the limit is enabled and the current level is above it, so a service started at or
     * below the limit is not stopped for battery.
     */
    private fun registerBatteryReceiver() {
        val filter = IntentFilter("notif_pause")
        if (settings.isEnableBatteryLimit) {
            val batteryLevel = readBatteryLevel(context)
            if (batteryLevel > settings.batteryLimitLevel) filter.addAction(Intent.ACTION_BATTERY_CHANGED)
        }
        context.registerReceiver(mReceiver, filter)
    }

    /**
     * Connection history advances only while a connected or disconnected notification is enabled.
     */
    private fun statusStateChanged() {
        if (bIsConnectionLostEnabled || bIsConnectionEnabled) {
            connectionStates[1] = connectionStates[0]
            connectionStates[0] = bIsConnected
            alertOnStateChange(connectionStates)
        }
    }

    /**
     * Both branches stop TaskService. The battery branch also shows a toast once the computed
     * percentage reaches the limit.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_BATTERY_CHANGED -> {
                    val batteryLevel = computeLevel(intent)
                    if (batteryLevel <= settings.batteryLimitLevel) {
                        Toast.makeText(context, R.string.battery_limit_reached, Toast.LENGTH_SHORT).show()
                        context.stopService(Intent(context, TaskService::class.java))
                    }
                }
                "notif_pause" -> context.stopService(Intent(context, TaskService::class.java))
            }
        }
    }

    /**
     * The status icons loaded here are not read in this class; the notification uses
     * notificationIcons instead.
     */
    private fun startCheck(pingURL: URL) {
        infoArray = context.resources.getStringArray(R.array.info)
        val statusTA: TypedArray = context.resources.obtainTypedArray(R.array.bg_signal_status)
        for (i in 0 until 5) {
            statusIcons[i] = statusTA.getResourceId(i, 0)
        }
        statusTA.recycle()
        // Interval in seconds. The tick-based windows divide 16 and 60 by it, so a 5 s interval
        // gives 3 and 12 ticks.
        repeat = settings.pingInterval
        val intervalMs = repeat * 1000 // milliseconds
        initConnectivity()

        connectionStates[0] = bIsConnected.also { connectionStates[1] = it }
        if (!bIsConnected) {
            // Reuses the builder created in showNotification before startCheck is called.
            val noti = notifBuilder!!.setContentText(noNetText).build()
            listener.postNotification(noti, 1225)
        }
        // Connectivity is refreshed before the state comparison, so a network change is detected
        // on the same tick as the probe.
        okJob = Ticker.schedule(interval = intervalMs.toLong()) {
            initConnectivity()
            statusStateChanged()
            ping(pingURL)
        }
        statusJob = Ticker.scheduleDelayed(1980L, intervalMs.toLong()) {
            if (!bIsConnected) {
                // 2000 ms falls outside every band, so mSignalLevel stays 0 and the average climbs
                // toward 2000, which reads as "~" in the health text.
                mTotalTime = 2000
                mSignalLevel = 0
                mStatusText = noNetText
            }
            // Example: a Wi-Fi timeout becomes 1900 and lands in band 1, while a 170 ms reply
            // lands in band 2 on Wi-Fi but band 3 on mobile.
            if (mStatusText == "Request timed out.") mTotalTime = 1900
            if (bIsMobileOnline) {
                mSignalLevel = when {
                    mTotalTime <= 90 -> 4
                    mTotalTime in 91..200 -> 3
                    mTotalTime in 201..1400 -> 2
                    mTotalTime in 1401..1999 -> 1
                    else -> mSignalLevel
                }
            } else {
                mSignalLevel = when {
                    mTotalTime <= 50 -> 4
                    mTotalTime in 51..160 -> 3
                    mTotalTime in 161..1200 -> 2
                    mTotalTime in 1201..1999 -> 1
                    else -> mSignalLevel
                }
            }

            mSampleCount++
            mSampleCount2nd++
            timeSum += mTotalTime
            timeSum2nd += mTotalTime
            // Each average is taken before its window resets, so it covers at most the window's
            // sample count.
            timeAverage = timeSum / mSampleCount
            timeAverageShort = timeSum2nd / mSampleCount2nd

            updateHealth(mSignalLevel, bIsMobileOnline, timeAverage, timeAverageShort)
            if (mSampleCount >= 60 / repeat) {
                timeSum = 0.0f
                mSampleCount = 0
            }
            if (mSampleCount2nd >= 16 / repeat) {
                timeSum2nd = 0.0f
                mSampleCount2nd = 0
            }

            pushStatus()
            // All of the latest badCounter entries must be timeouts. With a threshold of 1
            // the loop range is empty and only index 1 is checked. Thresholds must not exceed
            // numberOfStatus + 1 or the index leaves the array.
            var bIsIndexedTimeout = statusList.statuses[1] == "Request timed out."
            // badCounter = 3 requires statuses[1], [2] and [3] all to be timeouts.
            for (b in 2..settings.badCounter) bIsIndexedTimeout =
                bIsIndexedTimeout && statusList.statuses[b] == "Request timed out."

            var bContainsIndexedReplied = statusList.statuses[1]!!.contains("Replied")
            for (b in 2..settings.goodCounter) bContainsIndexedReplied =
                bContainsIndexedReplied && statusList.statuses[b]!!.contains("Replied")

            // This runs on every qualifying tick, but the edge tracking in
            // notifyConnectionStateChanged limits the sound and vibration to the first tick of
            // each run.
            if (bIsConnectionBadEnabled && bIsIndexedTimeout) notifyConnectionStateChanged(
                false,
                true
            )
            if (bIsConnectionOkEnabled && bContainsIndexedReplied) notifyConnectionStateChanged(
                true,
                false
            )
            // Listeners get the history before the notification is refreshed with the same
            // mStatusText.
            EventBus.getDefault().post(statusList)
            updateNotification()
        }
    }

    private fun updateNotification() {
        // mSignalLevel ranges from 0 to 4, indexing the five icons loaded from lollipop_white in
        // onStart.
        notifBuilder!!.setSmallIcon(notificationIcons[mSignalLevel]).setContentText(mStatusText)
        val notif = notifBuilder!!.build()
        listener.postNotification(notif, 1225)
    }

    /**
     * Must run before showNotification, which reads host and notificationIcons.
     */
    override fun onStart() {
        host = settings.host
        mStatusText = context.getString(R.string.connecting) + " " + host
        noNetText = context.getString(R.string.no_network)
        cm = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val statusHistoryLength = settings.numberOfStatus
        // The two extra slots are index 0, which stays empty, and the newest status at index 1.
        statusList.statuses = arrayOfNulls(statusHistoryLength + 2)
        for (i in statusList.statuses.indices) statusList.statuses[i] = ""
        statusList.statuses[1] = mStatusText
        healthEvent.advice = "~"
        healthEvent.causes = "~"
        healthEvent.lastHealth = "~"
        // Registration lets onReceiveMessageEvent answer PingEvent until onStop unregisters.
        EventBus.getDefault().register(this)
        EventBus.getDefault().post(statusList)
        EventBus.getDefault().post(MainActivity.RefreshMenuEvent())
        val icons: TypedArray = context.resources.obtainTypedArray(R.array.lollipop_white)
        for (i in 0 until 5) {
            notificationIcons[i] = icons.getResourceId(i, 0)
        }
        icons.recycle()
        // Timeouts lining up answer "connection bad" and the network coming back answers
        // "connected"; each sound player is created only when its flag is set.
        bIsConnectionBadEnabled = settings.isNotifyOnConnectionBad
        bIsConnectionOkEnabled = settings.isNotifyOnConnectionOk
        bIsConnectionEnabled = settings.isNotifyOnConnected
        bIsConnectionLostEnabled = settings.isNotifyOnDisconnected
        bIsVibrationEnabled = settings.isEnableVibration
        startTime = System.currentTimeMillis()
        vibrator = VibratorHelper.create(context)
        registerBatteryReceiver()
        // Without the permission, the sound players stay null and all play calls are skipped.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (bIsConnectionBadEnabled) connectionBadSound = SoundPlayer(context, settings.soundOnConnectionBad.toUri())
            if (bIsConnectionOkEnabled) connectionOkSound = SoundPlayer(context, settings.soundOnConnectionOk.toUri())
            if (bIsConnectionEnabled) connectedSound = SoundPlayer(context, settings.soundOnConnected.toUri())
            if (bIsConnectionLostEnabled) disconnectedSound = SoundPlayer(context, settings.soundOnDisconnected.toUri())
        }
    }

    /**
     * unregisterReceiver throws an IllegalArgumentException, which is a RuntimeException, when the
     * receiver is not registered, and the catch absorbs it. The tickers are cancelled before the
     * "stopped" text is posted.
     */
    override fun onStop(fromUser: Boolean) {
        connectedSound?.close()
        disconnectedSound?.close()
        connectionOkSound?.close()
        connectionBadSound?.close()
        try {
            context.unregisterReceiver(mReceiver)
        } catch (e: RuntimeException) {
        }
        okJob?.cancel()
        statusJob?.cancel()
        statusList.statuses[1] = context.getString(R.string.stopped)
        EventBus.getDefault().post(statusList)
        EventBus.getDefault().post(MainActivity.RefreshMenuEvent())
        EventBus.getDefault().unregister(this)
    }

    override fun showNotification() {
        val intent = Intent(context, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_IMMUTABLE exists only from API 23, so it is added only from M upward.
        val flags = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pi = PendingIntent.getActivity(context, 0, intent, flags)
        notifBuilder = NotificationCompat.Builder(context, "com.example.ping.service").setSmallIcon(notificationIcons[0]).setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)).setOngoing(true).setAutoCancel(false).setShowWhen(true).setContentIntent(pi).setWhen(System.currentTimeMillis()).setContentText(context.getString(R.string.connecting) + " " + host).setContentTitle(context.getString(R.string.app_name))
        // The Stop action broadcasts "notif_pause", which mReceiver turns into stopping
        // TaskService.
        val ni = Intent("notif_pause")
        val nbi = PendingIntent.getBroadcast(context, 0, ni, flags)
        val stopButtonLabel = context.getString(R.string.stop)
        notifBuilder!!.addAction(R.drawable.baseline_stop_24, stopButtonLabel.uppercase(Locale.ROOT), nbi)
        val noti = notifBuilder!!.build()
        listener.startForegroundNotification(noti, 1225)
        // Turning off HTTP keep-alive stops connection reuse, so each probe opens and times a new
        // connection.
        System.setProperty("http.keepAlive", "false")
        try {
            // A host that is not a valid URL leaves both tickers unscheduled, and the notification
            // keeps its connecting text.
            val pingURL = URL(host)
            startCheck(pingURL)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
    }

    @Subscribe
    fun onReceiveMessageEvent(event: PingEvent) {
        EventBus.getDefault().post(MainActivity.RefreshMenuEvent())
        EventBus.getDefault().post(statusList)
        EventBus.getDefault().post(healthEvent)
    }

    companion object {
        /**
         * Integer percentage. For example, level 150 on scale 200 gives 75.
         */
        private fun computeLevel(intent: Intent): Int {
            val level: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale: Int = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            return (level * 100 / scale)  //battery percentage
        }

        /**
         * Registering a null receiver for the sticky battery broadcast returns its latest intent
         * without keeping a registration. No intent gives 0.
         */
        fun readBatteryLevel(context: Context): Int {
            val batteryFilter =
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            val batteryStatus = context.registerReceiver(null, batteryFilter)
            return batteryStatus?.let { computeLevel(it) } ?: 0
        }
    }
}
