/*
 * Shows the app's main screen: a two-page pager with a list of status lines and a statistics page
 * with a health chart, kept up to date by EventBus events. Building StatusPagerAdapter in onCreate
 * inflates both pages, fills the view fields and status count, and registers the preference
 * listener; the event handlers write into those fields later. The activity subscribes to the bus
 * only between onStart and onStop. The toolbar starts or stops TaskService. Billing results set
 * isPro, which decides whether banner and interstitial ads load.
 */
package com.daltano.ping.activity

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.TypedArray
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.SparseIntArray
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import base.BaseActivity
import billing.BillingManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.daltano.ping.App
import com.daltano.ping.R
import com.daltano.ping.core.TaskService
import com.evernote.android.state.State
import com.evernote.android.state.StateSaver
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import databinding.ActivityMainBinding
import extensions.getDrawableCompat
import app.util.SoundSettings
import app.util.ViewMargins
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.ping.monitor.PingService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import permission.PermissionCallback
import permission.PermissionRequest
import permission.PermissionRequestToken
import permission.PermissionResult
import settings.PingPreferences
import utils.getColorAttr
import utils.openUrl
import utils.parseInt

class MainActivity : BaseActivity(), BillingManager.Listener, SharedPreferences.OnSharedPreferenceChangeListener {
    private lateinit var binding: ActivityMainBinding
    private var optionsMenu: Menu? = null
    private var billingManager: BillingManager? = null
    /**
     * Has three states: null until billing answers, then true or false. Banner code treats null as
     * not pro. Interstitials need an explicit false, so none is shown before billing answers.
     */
    private var isPro: Boolean? = null

    @State
    var numberOfStatus: Int = 0
    private var statusViews: Array<TextView?>? = null
    private var infoTitles: Array<String>? = null
    /**
     * Maps a statusIndex from HealthEvent to a background drawable id, filled from
     * R.array.bg_signal_status.
     */
    private var backgroundResIds = SparseIntArray()

    private var chart: LineChart? = null
    private var replyAverageView: TextView? = null
    private var sinceView: TextView? = null
    private var statusOnPhoneView: TextView? = null
    private var adviceView: TextView? = null
    private var causesView: TextView? = null

    /**
     * Both scopes share this job, so cancelling it in onDestroy stops work launched on either
     * dispatcher.
     */
    private val job = SupervisorJob()
    private val defaultScope = CoroutineScope(Dispatchers.Default + job)
    private val mainScope = CoroutineScope(Dispatchers.Main + job)

    private val preferences: PingPreferences by inject()

    /**
     * Hides the banner wrapper and skips the ad request only when isPro is exactly true.
     */
    private fun updateAdVisibility() {
        binding.adWrapper.visibility = if (isPro == true) View.GONE else View.VISIBLE
        if (isPro != true) {
            binding.adView.loadAd(AdRequest.Builder().build())
        }
    }

    @SuppressLint("InlinedApi")
    private fun showBatteryOptimizationDialog() {
        // Shown only while the user has not opted out and the app is still subject to battery
        // optimization.
        if (!preferences.prefs.getBoolean("dont_show_dialog_battery_optimization", false) &&
            !App.isIgnoringBatteryOptimizations(this)
        ) {
            // Set by the checkbox item below and captured by both button handlers, so either
            // button saves the latest choice.
            var dontShowAgain = false

            val builder = MaterialDialog(this)
                .title(R.string.warning)
                .message(R.string.battery_optimization_warning)
                .negativeButton(android.R.string.cancel) { dialog ->
                    preferences.prefs.edit()
                        .putBoolean("dont_show_dialog_battery_optimization", dontShowAgain)
                        .apply()
                    dialog.dismiss()
                }
                .positiveButton(android.R.string.ok) { dialog ->
                    preferences.prefs.edit()
                        .putBoolean("dont_show_dialog_battery_optimization", dontShowAgain)
                        .apply()
                    dialog.dismiss()
                    try {
                        startActivity(
                            Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(this, R.string.battery_optimization_no_activity, Toast.LENGTH_LONG).show()
                    }
                }

            // With waitForPositiveButton false, each tick or untick updates dontShowAgain at once,
            // and an empty selection is allowed.
            builder.listItemsMultiChoice(
                items = listOf(getString(R.string.dont_show_again)),
                waitForPositiveButton = false,
                allowEmptySelection = true
            ) { _, indices, _ -> dontShowAgain = indices.isNotEmpty() }.show()
        }
    }

    /**
     * Acts only on extras that carry "google.message_id". Action 1 opens this app's store page,
     * action 2 opens the supplied "url" extra if one is present, and other values do nothing.
     */
    private fun handleIntent(intent: Intent) {
        intent.extras?.also {
            if (it.containsKey("google.message_id")) {
                when (it.getString("action").parseInt()) {
                    1 -> openUrl("https://play.google.com/store/apps/details?id=$packageName")
                    2 -> it.getString("url")?.also { url -> openUrl(url) }
                }
            }
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored optionsMenu. Exactly one of start and stop
     * is visible, chosen by whether TaskService is running.
     */
    private fun updateMenuItems() {
        optionsMenu?.also {
            it.findItem(R.id.action_stop).isVisible = TaskService.isRunning()
            it.findItem(R.id.action_start).isVisible = !TaskService.isRunning()
        }
    }

    /**
     * Starts at 1, so the header view at index 0 is never hidden; an empty status line becomes
     * INVISIBLE and keeps its space in the layout.
     */
    private fun updateStatusVisibility() {
        for (i in 1 until numberOfStatus) {
            if (statusViews!![i]!!.text.isEmpty()) {
                statusViews!![i]!!.visibility = View.INVISIBLE
            } else {
                statusViews!![i]!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Below API 33 the request is null and this returns at once.
     */
    private fun requestNotificationPermissionIfDue() {
        val notificationPermissionRequest = notificationPermissionRequest ?: return
        val notificationPermissionLastRequested =
            preferences.prefs.getLong("notificationPermissionLastRequested", 0)
        // 1000*60*60*24*15 = 1,296,000,000 ms, which is 15 days and still fits in an Int. With no
        // stored time the default 0 makes the first call always request.
        if (System.currentTimeMillis() - notificationPermissionLastRequested > 1000 * 60 * 60 * 24 * 15) {
            notificationPermissionRequest.request()
            preferences.prefs.edit()
                .putLong("notificationPermissionLastRequested", System.currentTimeMillis())
                .apply()
        }
    }

    /**
     * Sets up a fixed, non-interactive chart: percentages 0 to 100 on the left axis, points 1 to
     * 10 on the bottom axis, starting as a flat zero line.
     */
    private fun initChart(chart: LineChart) {
        chart.description.isEnabled = false
        chart.axisRight.isEnabled = false
        chart.setTouchEnabled(false)
        chart.setScaleEnabled(false)
        chart.isDragEnabled = false

        // Offsets are in dp converted to pixels; the larger bottom value leaves room for the x
        // labels drawn inside the chart.
        chart.setViewPortOffsets(
            4 * resources.displayMetrics.density,
            8 * resources.displayMetrics.density,
            10 * resources.displayMetrics.density,
            25 * resources.displayMetrics.density
        )

        chart.axisLeft.apply {
            setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART)
            setLabelCount(10, false)
            textColor = Color.BLACK
            setDrawGridLines(true)
            setDrawZeroLine(false)
            setDrawAxisLine(false)
            axisMinimum = 0f
            axisMaximum = 100f
            // Blanks the 0% label so the bottom corner shows only the x label.
            valueFormatter = object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    return if (value <= 0) "" else "${value.toInt()}%"
                }
            }
        }

        chart.xAxis.apply {
            position = XAxis.XAxisPosition.BOTTOM_INSIDE
            setLabelCount(10, true)
            textColor = Color.BLACK
            setDrawGridLines(true)
            setDrawAxisLine(false)
            axisMinimum = 1f
            axisMaximum = 10f
            valueFormatter = object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    return value.toInt().toString()
                }
            }
        }

        // Ten placeholder points at zero, so updateChartData always finds data set 0 present.
        val values = ArrayList<Entry>(10).also {
            for (i in 1..10) it.add(Entry(i.toFloat(), 0f))
        }
        val dataSet = LineDataSet(values, "Health").apply {
            mode = LineDataSet.Mode.HORIZONTAL_BEZIER
            setDrawCircles(false)
            setDrawFilled(true)
            setDrawHighlightIndicators(false)
            val colorAccent = this@MainActivity.getColorAttr(R.attr.colorAccent)
            color = colorAccent
            setCircleColor(colorAccent)
            fillColor = colorAccent
            fillAlpha = 200
        }

        chart.data = LineData(dataSet).apply {
            setValueTextSize(9f)
            setDrawValues(false)
        }
    }

    /**
     * Uses source[1] through source[10] for x 1 to 10, so source needs at least 11 elements;
     * HealthEvent's default of 12 satisfies this, and index 0 and index 11 are not drawn.
     */
    private fun updateChartData(chart: LineChart, source: FloatArray, timestamp: String?) {
        val values = ArrayList<Entry>(10)
        for (i in 1..10) {
            values.add(Entry(i.toFloat(), source[i]))
        }

        (chart.data.getDataSetByIndex(0) as LineDataSet).apply {
            // A null timestamp leaves the previous label in place.
            if (timestamp != null) label = getString(R.string.last_health, timestamp)
            this.values = values
        }
        // The data, the chart and the view are each told about the change in turn; otherwise the
        // chart keeps drawing stale values.
        chart.data.notifyDataChanged()
        chart.notifyDataSetChanged()
        chart.invalidate()
    }

    /**
     * Loads a fresh interstitial on each call and shows it as soon as it loads; a failed load
     * shows nothing.
     */
    private fun showInterstitialAd() {
        if (isPro == false) {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this, getString(R.string.ad_id_interstitial), adRequest, object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        ad.show(this@MainActivity)
                    }
                }
            )
        }
    }

    /**
     * Runs the purchase query on the default dispatcher. isPro becomes true only if the response
     * code is OK and queryPurchaseHistory("pro") returns non-null; the ad update then moves back
     * to the main thread.
     */
    override fun onBillingConnected() {
        defaultScope.launch {
            isPro = billingManager?.takeIf {
                it.responseCode == BillingClient.BillingResponseCode.OK
            }?.queryPurchaseHistory("pro") != null

            mainScope.launch {
                updateAdVisibility()
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the activity starts in portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        // Restore must come before the adapter is built, since the adapter reads numberOfStatus to
        // decide how many status views to inflate.
        StateSaver.restoreInstanceState(this, savedInstanceState)

        setForegroundUpdates(true)

        val pagerAdapter = StatusPagerAdapter()
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                supportActionBar?.subtitle = pagerAdapter.getPageTitle(position)
            }
        })
        binding.viewPager.adapter = pagerAdapter
        binding.pageIndicator.setViewPager(binding.viewPager)
        supportActionBar!!.setTitle(R.string.status)

        // Only on a fresh start, so a recreated activity does not reopen a link or ask for
        // permission again.
        if (savedInstanceState == null) {
            handleIntent(intent)
            requestNotificationPermissionIfDue()
        }

        showBatteryOptimizationDialog()

        billingManager = BillingManager(this, preferences.prefs, this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        menu.findItem(R.id.action_settings).intent = Intent(this, SettingsActivity::class.java)
        optionsMenu = menu
        return true
    }

    /**
     * Each release here pairs with a setup done elsewhere: the ad view, billing, the coroutine job
     * and the preference listener the adapter registered.
     */
    override fun onDestroy() {
        setForegroundUpdates(false)
        binding.adView.destroy()
        billingManager?.disconnect()
        job.cancel()
        preferences.prefs.unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_start, R.id.action_stop -> {
                val serviceIntent = Intent(this, TaskService::class.java)
                // Start and stop share this branch; the running state picks the action, and
                // stopping is also when a non-pro user sees an interstitial.
                if (TaskService.isRunning()) {
                    stopService(serviceIntent)
                    showInterstitialAd()
                } else {
                    // When the battery limit is enabled and the level is at or below it (for
                    // example 15 against a limit of 20), the service is not started and a toast
                    // explains why.
                    if (preferences.isEnableBatteryLimit &&
                        PingService.readBatteryLevel(this) <= preferences.batteryLimitLevel
                    ) {
                        Toast.makeText(this, R.string.battery_limit_reached, Toast.LENGTH_SHORT).show()
                    } else {
                        startService(serviceIntent)
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        binding.adView.pause()
        super.onPause()
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so the poster does not block on the view
     * update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onReceiveMessageEvent(event: StatusEvent) {
        try {
            // Each view at index i shows event.statuses[i + 1], so status[0] is skipped. A status
            // array that is too short throws partway through; the views already written keep the
            // new text and the visibility pass is skipped.
            statusViews?.forEachIndexed { index, textView ->
                textView?.also { it.text = event.statuses[index + 1] }
            }
        } catch (e: ArrayIndexOutOfBoundsException) {
            return
        }
        updateStatusVisibility()
    }

    /**
     * Does nothing before the adapter has set chart. statusIndex must be a valid index into
     * infoTitles. A missing key in backgroundResIds yields 0, which clears the background.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onReceiveMessageEvent(event: HealthEvent) {
        chart?.apply {
            updateChartData(this, event.healthArray, event.lastHealth)
            replyAverageView?.text = event.replyAverage
            sinceView?.text = event.since
            statusOnPhoneView?.text = infoTitles!![event.statusIndex]
            statusOnPhoneView?.setBackgroundResource(backgroundResIds[event.statusIndex])
            // Advice and causes change only together; if either is null, both keep their previous
            // text.
            if (event.advice != null && event.causes != null) {
                adviceView?.text = event.advice
                causesView?.text = event.causes
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onReceiveMessageEvent(@Suppress("UNUSED_PARAMETER") event: RefreshMenuEvent) {
        updateMenuItems()
    }

    /**
     * Foreground updates are switched off in onSaveInstanceState and back on here.
     */
    override fun onResume() {
        super.onResume()
        setForegroundUpdates(true)
        // Posts a PingService.PingEvent on the default bus as soon as the screen is shown again.
        EventBus.getDefault().post(PingService.PingEvent())
        updateStatusVisibility()
        binding.adView.resume()
        // Runs the menu refresh on a later main-thread turn instead of inside onResume.
        binding.adView.post { updateMenuItems() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        setForegroundUpdates(false)
        StateSaver.saveInstanceState(this, outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Either key rebuilds the activity. A new adapter then inflates the status views and registers
     * this listener again.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String) {
        when (key) {
            "number_of_status" -> {
                // The recreated screen reads the new count instead of the saved one.
                numberOfStatus = 0
                recreate()
            }
            "darkMode" -> {
                SoundSettings.applyDarkMode(preferences)
                recreate()
            }
        }
    }

    /**
     * Events are delivered only while the activity is started; anything posted while stopped is
     * not received by this screen.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Any purchase in the update list counts as pro; an empty list turns ads back on.
     */
    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        isPro = purchases.isNotEmpty()
        updateAdVisibility()
    }

    /**
     * Built during construction. Property initializers run before onCreate, so this is ready when
     * requestNotificationPermissionIfDue runs. On API 33 and above, a rationale dialog lets the
     * user continue the request or cancel it.
     */
    private val notificationPermissionRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        PermissionRequest.Builder(this)
            .permission(android.Manifest.permission.POST_NOTIFICATIONS)
            .callback(object : PermissionCallback {
                override fun onPermissionResult(result: PermissionResult, fromSystemDialog: Boolean) {
                }

                override fun onPermissionRationaleShouldBeShown(permissionRequestToken: PermissionRequestToken) {
                    MaterialDialog(this@MainActivity)
                        .message(R.string.notification_permission_denied_consent)
                        .negativeButton(android.R.string.cancel)
                        .positiveButton {
                            permissionRequestToken.continuePermissionRequest()
                        }
                        .show()
                }
            })
            .build()
    } else null

    /**
     * Holds both pages as prebuilt views for the whole life of the activity. It adds them to and
     * removes them from the pager but never inflates them again.
     */
    inner class StatusPagerAdapter : PagerAdapter() {

        /**
         * As the first property initializer, this block runs when onCreate builds the adapter. It
         * registers the preference listener and sets statusViews, infoTitles, backgroundResIds,
         * the statistics views and chart.
         */
        private val views = ArrayList<ScrollView>(2).also {
            preferences.prefs.registerOnSharedPreferenceChangeListener(this@MainActivity)

            val statusList = layoutInflater.inflate(R.layout.status, binding.container, false) as ScrollView
            it.add(statusList)

            // Keeps a restored count over the preference, so a recreated screen shows the same
            // number of lines.
            if (numberOfStatus == 0) numberOfStatus = preferences.numberOfStatus
            val container = statusList.findViewById<ViewGroup>(R.id.status_container)
            statusViews = arrayOfNulls(numberOfStatus)
            // View ids run from 1 to the count, and array slots from 0. Every view except the
            // first gets a 4dp top margin, and the first becomes the header with the status title
            // and its own background.
            for (index in 1..statusViews!!.size) {
                val textView = layoutInflater.inflate(R.layout.text_status, container, false) as TextView
                textView.id = index
                if (index != 1) {
                    ViewMargins.setMarginsDp(textView, 0, 4, 0, 0)
                }
                container.addView(textView)
                statusViews!![index - 1] = textView
            }
            statusViews!![0]!!.setText(R.string.status)
            val background = statusList.context.getDrawableCompat(R.drawable.bg_status_list_main)
            statusViews!![0]!!.background = background

            val statistics = layoutInflater.inflate(R.layout.statistics, binding.container, false) as ScrollView
            it.add(statistics)
            infoTitles = statistics.resources.getStringArray(R.array.info)

            // Stores each entry's resource id under its index; an entry with no resource id is
            // stored as 0.
            val typedArray: TypedArray = statistics.resources.obtainTypedArray(R.array.bg_signal_status)
            for (i in 0 until typedArray.length()) {
                backgroundResIds.put(i, typedArray.getResourceId(i, 0))
            }
            typedArray.recycle()

            replyAverageView = statistics.findViewById(R.id.reply_average)
            sinceView = statistics.findViewById(R.id.since)
            statusOnPhoneView = statistics.findViewById(R.id.status_on_phone)
            adviceView = statistics.findViewById(R.id.advice)
            causesView = statistics.findViewById(R.id.causes)

            chart = statistics.findViewById(R.id.chart)
            initChart(chart!!)
        }

        private val pageTitles = arrayOf(getString(R.string.status), getString(R.string.statistic))

        override fun getPageTitle(position: Int): CharSequence = pageTitles[position]

        override fun getCount() = 2

        override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

        /**
         * Position 0 is the status list and position 1 is the statistics page, matching
         * pageTitles.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val listView = views[position]
            container.addView(listView)
            return listView
        }

        /**
         * The view is removed only when isPagerActive() allows it; otherwise it stays attached.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            if (isPagerActive()) container.removeView(`object` as View)
        }
    }

    /**
     * The handler reads statuses from index 1 onward, so index 0 is never shown.
     */
    class StatusEvent(var statuses: Array<String?> = arrayOf())

    /**
     * healthArray defaults to 12 entries, enough for updateChartData to read indices 1 to 10.
     */
    class HealthEvent(
        val healthArray: FloatArray = FloatArray(12),
        var lastHealth: String? = null,
        var statusIndex: Int = 0,
        var replyAverage: String? = null,
        var since: String? = null,
        var advice: String? = null,
        var causes: String? = null
    )

    class RefreshMenuEvent
}
