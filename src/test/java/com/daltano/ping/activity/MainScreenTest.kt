/*
 * Tests what the main screen shows and keeps across launches: the battery-optimization warning,
 * the notification-permission request with its wait of about fifteen days, links from push-message
 * intents, the pager indicator, and rebuilds driven by preferences. Each launch goes through
 * start(), which also drains the main looper so dialogs and preference listeners have run. Tests
 * read the newest dialog from ShadowDialog. Values written to the default shared preferences
 * before a launch decide what that launch shows.
 */
package com.daltano.ping.activity

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import com.daltano.ping.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000

    @After
    fun tearDown() = stopKoin()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A null intent lets Robolectric build the default launch intent.
     */
    private fun start(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /**
     * Counts the status rows as the child views of the status container.
     */
    private fun rows(activity: MainActivity) = activity.findViewById<ViewGroup>(R.id.status_container).childCount

    @Test
    fun batteryWarningOkStoresDontShowAgainAndOpensSettings() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val activity = start().get()
        val dialog = latestDialog()
        // Clicks list item 0 before OK, so the don't-show-again choice is stored along with
        // opening the settings screen.
        dialog.getRecyclerView().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        start()
        // The latest dialog is still the old one, so the relaunch showed no new warning.
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun batteryWarningCancelStoresChoiceOkWithoutScreenToastsNoWarningWhenIgnored() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Activities that nothing resolves now throw. That is what the OK tap below must turn into
        // a toast.
        shadowOf(app).checkActivities(true)
        start()
        latestDialog().getActionButton(WhichButton.NEGATIVE).performClick()
        // Reading with a default of true shows that a stored false, and not just a missing key,
        // was written.
        assertFalse(prefs.getBoolean("dont_show_dialog_battery_optimization", true))
        start()
        val shown = latestDialog()
        shown.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(app.getString(R.string.battery_optimization_no_activity), ShadowToast.getTextOfLatestToast())
        // Marks the app as exempt from battery optimization. The third launch must then show no
        // new dialog.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        start()
        assertSame(shown, ShadowDialog.getLatestDialog())
    }

    @Test
    fun notificationPermissionAskedFirstTimeAndAfterFifteenDaysWithRationale() {
        // Turns off the battery warning so the permission request is the first prompt.
        prefs.edit().putBoolean("dont_show_dialog_battery_optimization", true).commit()
        // With no stored timestamp, the first launch requests POST_NOTIFICATIONS straight away.
        assertEquals(POST_NOTIFICATIONS, shadowOf(start().get()).lastRequestedPermission.requestedPermissions.single())
        // 14 days ago is inside the fifteen-day wait, so no request is made. 16 days ago, set
        // below, is past it.
        prefs.edit().putLong("notificationPermissionLastRequested", System.currentTimeMillis() - 14 * day).commit()
        assertNull(shadowOf(start().get()).lastRequestedPermission)
        prefs.edit().putLong("notificationPermissionLastRequested", System.currentTimeMillis() - 16 * day).commit()
        // With a rationale due, the launch shows a dialog first and requests only after its OK
        // button.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true)
        val activity = start().get()
        assertNull(shadowOf(activity).lastRequestedPermission)
        latestDialog().getActionButton(WhichButton.POSITIVE).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(POST_NOTIFICATIONS, request.requestedPermissions.single())
        // Robolectric does not answer permission requests, so the grant result is fed to the
        // activity by hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Compared as doubles within half a day (43,200,000 ms), so the stored request time only
        // has to be close to now.
        assertEquals(System.currentTimeMillis().toDouble(), prefs.getLong("notificationPermissionLastRequested", 0).toDouble(), day / 2.0)
    }

    @Test
    fun pushMessageOpensStorePageOrUrlAtStartAndOnNewIntent() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // An intent carrying google.message_id counts as a push message. Action 1 opens the app's
        // store page.
        val controller = start(Intent().putExtra("google.message_id", "m1").putExtra("action", "1"))
        val opened = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.daltano.ping", opened.dataString)
        // Action 2 opens the url extra, and it must also be handled on an intent delivered to the
        // running activity.
        controller.newIntent(Intent().putExtra("google.message_id", "m2").putExtra("action", "2").putExtra("url", "https://example.org/news"))
        assertEquals("https://example.org/news", shadowOf(controller.get()).nextStartedActivity.dataString)
        // Without google.message_id the same action opens nothing.
        controller.newIntent(Intent().putExtra("action", "1"))
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun swipingPagerSetsSubtitleAndMovesIndicator() {
        val activity = start().get()
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        // Runs main-looper work due within one second so the page change has been handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(activity.getString(R.string.statistic), activity.supportActionBar!!.subtitle)
        val indicator = activity.findViewById<ViewGroup>(R.id.pageIndicator)
        // The dot for the page not shown is at half alpha and the current page's dot is fully
        // opaque.
        assertEquals(0.5f, indicator.getChildAt(0).alpha)
        assertEquals(1f, indicator.getChildAt(1).alpha)
    }

    @Test
    fun numberOfStatusAndDarkModeChangesRecreateAndStateKeepsRows() {
        val controller = start()
        // Changing the preference while the activity runs must rebuild the status list to 5 rows
        // once the looper is idled.
        prefs.edit().putInt("number_of_status", 5).commit()
        idle()
        assertEquals(5, rows(controller.get()))
        val before = controller.get()
        // Enabling dark mode sets night mode YES and recreates the activity, so the controller now
        // holds a new instance.
        prefs.edit().putString("darkMode", "enable").commit()
        idle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertNotSame(before, controller.get())
        // Set on the activity, not in preferences, so 7 rows after recreate can only come from the
        // saved instance state.
        controller.get().numberOfStatus = 7
        controller.recreate()
        assertEquals(7, rows(controller.get()))
    }
}
