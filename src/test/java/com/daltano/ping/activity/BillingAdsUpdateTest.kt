/*
 * Covers three paths: the purchase-pro row, the update-check row, and the ads on the main screen.
 * Billing shows as unavailable under this setup, so a purchase is injected by calling
 * onPurchasesUpdated directly with a hand-built Purchase. The ad test points the host preference
 * at a local listening socket with a one-second ping interval. It then runs start and stop twice,
 * first as a non-pro user and then after the purchase, and compares the dialogs that appear.
 */
package com.daltano.ping.activity

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.ping.monitor.waitUntil
import com.android.billingclient.api.Purchase
import com.daltano.ping.R
import com.daltano.ping.core.TaskService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class BillingAdsUpdateTest {

    /**
     * A purchase built from JSON that holds only a product id and a token, with an empty
     * signature.
     */
    private val purchase = Purchase("""{"productId":"pro","purchaseToken":"token"}""", "")

    @After
    fun tearDown() = stopKoin()

    /**
     * Re-finds the settings fragment by its tag on each call. The !! makes a missing key fail the
     * test at once.
     */
    private fun settingsRow(activity: SettingsActivity, key: String) =
        (activity.supportFragmentManager.findFragmentByTag("SettingsActivity") as PreferenceFragmentCompat).findPreference<Preference>(key)!!

    @Test
    fun purchaseProRowShowsUnavailableBillingAndThanksForAPurchase() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Drains posted main-looper work before the row summary is read.
        shadowOf(Looper.getMainLooper()).idle()
        val row = settingsRow(activity, "purchasePro")
        val unavailable = activity.getString(R.string.error_billing_unavailable)
        assertEquals(unavailable, row.summary)
        row.performClick()
        assertEquals(unavailable, ShadowToast.getTextOfLatestToast())
        // The consume_pro row must stay hidden when no purchase has been made.
        assertFalse(settingsRow(activity, "consume_pro").isVisible)

        // Calls the billing listener directly, as if a purchase had just completed. The thank-you
        // text is read from the latest dialog's message view.
        activity.onPurchasesUpdated(listOf(purchase))
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.md_text_message)
        assertEquals(activity.getString(R.string.purchase_thanks), message.text.toString())
    }

    @Test
    fun checkUpdateRowShowsFailureToast() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settingsRow(activity, "check_update").performClick()
        // The failure toast does not appear at the moment of the click, so the test polls until a
        // toast exists before comparing its text.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.error_check_update), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mainScreenShowsBannerAndInterstitialAfterStopUnlessPro() {
        // Port 0 lets the system choose a free loopback port. The socket only has to listen, and
        // the test never accepts a connection.
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("host", "http://127.0.0.1:${server.localPort}/").putInt("ping_interval", 1).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val adView = activity.findViewById<View>(R.id.adView)
        // Measure spec 0 is UNSPECIFIED with size 0, so measuredHeight is the height the banner
        // asks for without a real layout pass. The test waits until that height is above 0.
        fun bannerHeight() = adView.apply { measure(0, 0) }.measuredHeight
        waitUntil { bannerHeight() > 0 }
        assertTrue(bannerHeight() > 0)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adWrapper).visibility)

        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // The first pass runs as non-pro and the second after the purchase. The purchase is not
        // undone, so the order cannot be swapped.
        for (pro in listOf(false, true)) {
            if (pro) activity.onPurchasesUpdated(listOf(purchase))
            menu.performIdentifierAction(R.id.action_start, 0)
            // Robolectric does not run started services itself. The service is built from the
            // intent the start action recorded and driven by hand through create and one start
            // command.
            val service = Robolectric.buildService(TaskService::class.java, shadowOf(activity.application).nextStartedService)
                .create().startCommand(0, 1)
            // Clears earlier dialogs so only one shown after this stop can count.
            ShadowAlertDialog.reset()
            menu.performIdentifierAction(R.id.action_stop, 0)
            service.destroy()
            // After stop, the non-pro pass must show an alert dialog and the pro pass must show
            // none.
            assertEquals(pro, ShadowAlertDialog.getLatestAlertDialog() == null)
        }
        // After the purchase the ad wrapper must be GONE.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adWrapper).visibility)
        server.close()
    }
}
