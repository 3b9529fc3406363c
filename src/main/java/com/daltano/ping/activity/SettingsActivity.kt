/*
 * Hosts the settings screen and ties three outside services to it: the settings fragment, billing
 * through BillingManager, and Play in-app updates. The activity keeps a reference to the current
 * fragment and writes preference summaries into it. Billing callbacks run purchase-history queries
 * on an IO scope and post the results to a main scope, which sets the "purchasePro" preference's
 * summary and icon. Updates are started by checkForUpdates, picked up again in onResume and
 * reported through onStateUpdate. Both coroutine scopes share one job, and onDestroy cancels it
 * along with every registration made here.
 */
package com.daltano.ping.activity

import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.util.SoundSettings
import base.BaseActivity
import billing.BillingManager
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.daltano.materialpreference.IndicatorPreference
import com.daltano.materialpreference.Preference
import com.daltano.materialpreference.PreferenceFragmentMaterial
import com.daltano.ping.R
import com.daltano.ping.core.TaskService
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import extensions.getDrawableCompat
import host.dialog.HostListener
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import settings.PingPreferences
import settings.SettingsFragment

class SettingsActivity : BaseActivity(), HostListener, BillingManager.Listener, InstallStateUpdatedListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Null until onCreate adds the fragment or onBackStackChanged finds it by the
     * "SettingsActivity" tag; while null, putValue and updateShopPreference do nothing.
     */
    private var fragment: SettingsFragment? = null
    private var dialog: MaterialDialog? = null
    var billingManager: BillingManager? = null
        private set

    /**
     * Once true it stays true until onBillingConnected or onPurchasesUpdated resets it, so a later
     * empty history query cannot clear the purchased state.
     */
    var isProPurchased = false

    /**
     * A SupervisorJob keeps one failed child from cancelling the others, and both scopes share it,
     * so the single cancel in onDestroy stops pending billing queries and their main-thread
     * callbacks together.
     */
    private val job: CompletableJob = SupervisorJob()
    private val ioScope = CoroutineScope(Dispatchers.IO + job)
    private val uiScope = CoroutineScope(Dispatchers.Main + job)

    private val settingsStore: PingPreferences by inject()

    /**
     * Built on first use, which also registers this activity for install-state updates; onDestroy
     * unregisters through it, so it gets built even if no update was ever checked.
     */
    private val updateManager by lazy {
        AppUpdateManagerFactory.create(this).apply { registerListener(this@SettingsActivity) }
    }

    override fun createFragment(key: String?): PreferenceFragmentMaterial {
        return SettingsFragment.newInstance(key)
    }

    /**
     * Sets a summary by key; a missing fragment or unknown key leaves everything unchanged without
     * error.
     */
    override fun putValue(key: String, value: String?) {
        fragment?.findPreference<Preference>(key)?.summary = value
    }

    /**
     * Update available with FLEXIBLE allowed: an already downloaded update is installed at once,
     * otherwise the flexible flow starts. IMMEDIATE is used only when FLEXIBLE is not allowed.
     * Other availability states, such as an update already in progress, show nothing.
     */
    fun checkForUpdates() {
        updateManager.appUpdateInfo.addOnSuccessListener {
            when {
                it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE -> {
                    when {
                        it.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> {
                            if (it.installStatus() == InstallStatus.DOWNLOADED) {
                                updateManager.completeUpdate()
                            } else {
                                launchUpdate(it, AppUpdateType.FLEXIBLE)
                            }
                        }

                        it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) -> {
                            launchUpdate(it, AppUpdateType.IMMEDIATE)
                        }
                    }
                }

                it.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE -> {
                    Toast.makeText(this, R.string.no_updates_found, Toast.LENGTH_SHORT).show()
                }
            }
        }.addOnFailureListener {
            Toast.makeText(this, R.string.error_check_update, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Works only while billing reports OK; when the history query finds no "pro" purchase the
     * coroutine returns quietly, with no toast.
     */
    fun consumePro() {
        if (billingManager?.responseCode == BillingClient.BillingResponseCode.OK) {
            ioScope.launch {
                val pro = billingManager?.queryPurchaseHistory("pro") ?: return@launch
                billingManager?.consumePurchase(pro.purchaseToken) {
                    uiScope.launch {
                        Toast.makeText(
                            baseContext,
                            if (it) "Consumed pro" else "Failed consuming pro",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * An indefinite snackbar stays until the user taps INSTALL or it is replaced, so a downloaded
     * update is not missed.
     */
    private fun showUpdateSnackbar() {
        Snackbar.make(findViewById(R.id.main_content), "An update is ready to install.", Snackbar.LENGTH_INDEFINITE)
            .apply {
                setAction("INSTALL") { updateManager.completeUpdate() }
                show()
            }
    }

    private fun launchUpdate(info: AppUpdateInfo, type: Int) {
        try {
            // Request code 0x8 is the same value that onActivityResult checks for.
            updateManager.startUpdateFlowForResult(info, type, this, 0x8)
        } catch (e: IntentSender.SendIntentException) {
            Toast.makeText(
                this,
                "Cannot run in-app updates at the moment, please visit Play Store for manual updates.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun updateShopPreference() {
        val preference =
            fragment?.findPreference("purchasePro") as? IndicatorPreference
                ?: return
        when (billingManager?.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Example: onPurchasesUpdated sets isProPurchased to true, then a history query
                // returns null. The test fails because isProPurchased is true, so the else branch
                // still shows "purchased".
                fun callback(purchased: Boolean) {
                    if (!isProPurchased && !purchased) {
                        preference.summary = getText(R.string.summ_purchase_pro)
                        preference.icon = null
                    } else {
                        isProPurchased = true
                        preference.summary = getText(R.string.purchased)
                        preference.icon = getDrawableCompat(R.drawable.baseline_check_circle_24)
                    }
                }

                ioScope.launch {
                    // A non-null history record for "pro" counts as purchased; the callback is
                    // moved to the main scope because it changes views.
                    val purchased = billingManager?.queryPurchaseHistory("pro") != null
                    uiScope.launch { callback(purchased) }
                }
            }

            // Billing states other than OK clear the check icon, so a purchased look never
            // outlives a lost connection.
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                preference.icon = null
                preference.summary = getText(R.string.error_billing_unavailable)
            }

            else -> {
                preference.icon = null
                preference.summary = getText(R.string.error_billing_default)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a failed update is reported; an update the user cancels, or one that succeeds,
        // returns with no message.
        if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED && requestCode == 0x8) {
            Toast.makeText(this, "Update failed", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onBackStackChanged() {
        // After a restore the FragmentManager has recreated the fragment, so the reference and
        // title are looked up again by tag.
        fragment = supportFragmentManager.findFragmentByTag("SettingsActivity") as? SettingsFragment
        title = fragment?.preferenceScreen?.title
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_content)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The fragment is added only on a fresh start; on recreation the restored one is reused,
        // which keeps a second copy from stacking in the container.
        if (savedInstanceState == null) {
            fragment = SettingsFragment.newInstance(null)
            supportFragmentManager.beginTransaction()
                .add(R.id.container, fragment!!, "SettingsActivity")
                .commit()
        } else {
            onBackStackChanged()
        }
        // Created after the fragment reference is set, so billing callbacks have a fragment to
        // update.
        billingManager = BillingManager(this, settingsStore.prefs, this)

        // Shown only on a fresh start, so rotation does not repeat it; posting to the toolbar
        // defers it until the layout exists.
        if (savedInstanceState == null && TaskService.isRunning()) {
            toolbar.post {
                Snackbar.make(findViewById(R.id.container), R.string.stop_ping_to_make_changes, Snackbar.LENGTH_LONG)
                    .setAction(R.string.stop) { stopService(Intent(this, TaskService::class.java)) }
                    .show()
            }
        }

        // Paired with the unregister call in onDestroy; recreate() runs onDestroy and onCreate
        // again, so there is only ever one registration.
        settingsStore.prefs.registerOnSharedPreferenceChangeListener(this)
    }

    // Up brings the parent that the manifest names forward (singleTop keeps its instance) and
    // finishes this screen, from the top screen and from a sub-screen alike.
    override fun supportNavigateUpTo(upIntent: Intent) {
        startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    override fun onDestroy() {
        // The job is cancelled before the views go away, so queued coroutine callbacks never reach
        // a destroyed preference.
        billingManager?.disconnect()
        job.cancel()
        dialog?.dismiss()
        updateManager.unregisterListener(this)
        settingsStore.prefs.unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Returning to the screen offers to install an update that finished downloading in the
        // background, and resumes an immediate update that was already in progress.
        updateManager.appUpdateInfo.addOnSuccessListener {
            when {
                it.installStatus() == InstallStatus.DOWNLOADED -> showUpdateSnackbar()
                it.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS &&
                        it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) -> {
                    launchUpdate(it, AppUpdateType.IMMEDIATE)
                }
            }
        }
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String) {
        if (key == "darkMode") {
            // The dark-mode setting is applied before recreate() so the rebuilt activity starts
            // with the new theme.
            SoundSettings.applyDarkMode(preferences)
            recreate()
        }
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        // An empty list means not purchased; the thank-you dialog shows only for a non-empty list.
        isProPurchased = purchases.isNotEmpty()
        updateShopPreference()

        if (isProPurchased) {
            MaterialDialog(this)
                .title(R.string.success)
                .message(R.string.purchase_thanks)
                .positiveButton(android.R.string.ok)
                .show()
        }
    }

    override fun onBillingConnected() {
        // Each new connection clears the flag, then queries history again to rebuild it.
        isProPurchased = false
        updateShopPreference()
    }

    /**
     * DOWNLOADED is handled first because it needs the install action. Any status without a word
     * in the mapping returns from the method with no snackbar. Example: DOWNLOADING gives "An
     * update is downloading."
     */
    override fun onStateUpdate(state: InstallState) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar()
            return
        }
        when (state.installStatus()) {
            InstallStatus.PENDING -> "pending"
            InstallStatus.DOWNLOADING -> "downloading"
            InstallStatus.INSTALLING -> "installing"
            InstallStatus.INSTALLED -> "installed"
            InstallStatus.FAILED -> "failed"
            InstallStatus.CANCELED -> "canceled"
            else -> return
        }.let {
            Snackbar.make(findViewById(R.id.main_content), "An update is $it.", Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * The top-level fragment replaces whatever sub-screen is showing, then the dark-mode setting
     * is applied and the activity recreated, so the new theme takes effect from the root screen.
     */
    fun resetFragment() {
        fragment = SettingsFragment.newInstance(null)
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment!!, "SettingsActivity")
            .commit()
        SoundSettings.applyDarkMode(settingsStore.prefs)
        recreate()
    }
}
