/*
 * Builds the settings screen from an XML resource, wires the click handlers for entries that open
 * other screens, dialogs or purchase flows, and keeps two indicator entries in step with system
 * state. onCreatePreferences does the wiring once per fragment instance and ends with
 * disableWhileServiceRunning. onResume refreshes the battery-optimization and notification
 * indicators and registers with EventBus, and onPause undoes the registration. While registered, a
 * RefreshMenuEvent lets the fragment ask the activity to rebuild it once TaskService has stopped,
 * and that rebuild is how the locked entries become enabled again.
 */
package settings

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.appcompat.content.res.AppCompatResources
import com.daltano.materialpreference.IndicatorPreference
import com.daltano.materialpreference.PreferenceFragmentMaterial
import com.daltano.materialpreference.Preference
import com.daltano.materialpreference.SeekBarDialogPreference
import com.daltano.materialpreference.SwitchPreference
import com.daltano.ping.App
import com.daltano.ping.R
import com.daltano.ping.activity.AboutActivity
import com.daltano.ping.activity.MainActivity
import com.daltano.ping.activity.SettingsActivity
import com.daltano.ping.core.TaskService
import host.dialog.HostDialogFragment
import com.afollestad.materialdialogs.MaterialDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.util.SoundSettings
import app.util.VibratorHelper

class SettingsFragment : PreferenceFragmentMaterial() {

    /**
     * Below API 33 this runtime permission does not exist, so the check short-circuits to true
     * without asking the system.
     */
    private fun hasNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
            requireContext(), Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * This method only disables entries: when the service is not running nothing is touched.
     * Entries are re-enabled by rebuilding the fragment in onReceiveMessageEvent, not here.
     */
    private fun disableWhileServiceRunning() {
        if (TaskService.isRunning()) {
            val prefs = arrayOf(
                "screen_ping",
                "subscreen_sound",
                "restore_default",
                "battery_limit_level",
                "enable_battery_limit",
                "vibrate_length",
                "enable_vibration"
            )
            for (pref in prefs) {
                // Inside the if this always evaluates to false; keys missing from the current
                // screen are skipped by the safe call.
                findPreference<Preference>(pref)?.isEnabled = !TaskService.isRunning()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registration here and unregistration in onPause keep the pair balanced. Because this
        // fragment also subscribes to RefreshMenuEvent, the post below reaches
        // onReceiveMessageEvent as well as any other subscribers.
        EventBus.getDefault().register(this)
        EventBus.getDefault().post(MainActivity.RefreshMenuEvent())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (findPreference<Preference>("battery_optimization") as? IndicatorPreference)?.run {
                // Re-read on every resume, since the user can change this in system settings and
                // come back. When the app is exempt, the entry shows a check icon in the accent
                // color and no summary; otherwise it shows a warning icon, the low color and a
                // summary.
                val isDisabled = App.isIgnoringBatteryOptimizations(requireContext())
                title = getString(if (isDisabled) R.string.battery_optimization_disabled else R.string.battery_optimization_enabled)
                summary = if (!isDisabled) getString(R.string.summ_open_battery_optimization) else null
                icon = AppCompatResources.getDrawable(requireContext(), if (isDisabled) R.drawable.baseline_check_circle_24 else R.drawable.baseline_report_problem_24)
                setIndicatorColor(ContextCompat.getColor(requireContext(), if (isDisabled) R.color.colorAccent else R.color.low))
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            (findPreference<Preference>("notification_permission") as? IndicatorPreference)?.run {
                // Same pattern as the battery entry: a granted permission gives the check icon and
                // accent color, a denied one gives the warning icon and low color.
                val hasPermission = hasNotificationPermission()
                summary = getString(if (hasPermission) R.string.permission_granted else R.string.summ_notification_permission_denied)
                icon = AppCompatResources.getDrawable(requireContext(), if (hasPermission) R.drawable.baseline_check_circle_24 else R.drawable.baseline_report_problem_24)
                setIndicatorColor(ContextCompat.getColor(requireContext(), if (hasPermission) R.color.colorAccent else R.color.low))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The screen title was copied from the activity in onCreatePreferences, so this puts it
        // back on the activity each time the fragment starts.
        activity?.title = preferenceScreen?.title
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)

        // Hard cast: hosting this fragment in any other activity throws ClassCastException here.
        val activity = this.activity as SettingsActivity

        preferenceScreen?.title = activity.title

        findPreference<Preference>("about")?.run {
            summary = "2.6.1"
            setOnPreferenceClickListener {
                startActivity(Intent(activity, AboutActivity::class.java))
                true
            }
        }

        findPreference<Preference>("restore_default")?.setOnPreferenceClickListener {
            // Only the positive button acts. It resets the sound settings, then asks the activity
            // to rebuild the fragment so the screen shows fresh values.
            MaterialDialog(activity).message(R.string.content_restore_default_settings)
                .negativeButton(android.R.string.cancel)
                .positiveButton(R.string.restore) {
                    it.dismiss()
                    SoundSettings.resetSounds(activity)
                    activity.resetFragment()
                }
                .show()
            true
        }

        findPreference<Preference>("battery_optimization")?.run {
            isVisible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            setOnPreferenceClickListener @SuppressLint("InlinedApi") {
                try {
                    // Some devices have no activity for this action, so the failure is reported
                    // with a toast instead of crashing.
                    startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, R.string.battery_optimization_no_activity, Toast.LENGTH_LONG)
                        .show()
                }
                true
            }
        }

        findPreference<Preference>("notification_permission")?.run {
            isVisible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            setOnPreferenceClickListener {
                // When the permission is already granted, the click does nothing beyond consuming
                // the event.
                if (!hasNotificationPermission()) {
                    // open the app details screen, where the permission can be granted
                    requireContext().startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + requireContext().packageName)
                        )
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                true
            }
        }

        findPreference<Preference>("host")?.run {
            val prefs = preferenceManager!!.sharedPreferences!!
            // Only the authority part of the stored URL is shown, so the scheme and path are
            // hidden. The double-bang calls throw if the preference manager has no
            // SharedPreferences.
            summary = Uri.parse(prefs.getString(key, "http://google.com/")).authority
            setOnPreferenceClickListener {
                HostDialogFragment.show(requireActivity())
                true
            }
        }

        findPreference<Preference>("purchasePro")?.run {
            setOnPreferenceClickListener {
                val bc = activity.billingManager

                // A null billing manager gives a null response code, which fails the comparison
                // and falls to the else branch. That branch shows the entry's summary as a toast
                // if it has one.
                if (bc?.responseCode == 0) {
                    activity.billingManager?.launchPurchaseFlow("pro", "inapp")
                } else {
                    if (!it.summary.isNullOrEmpty()) {
                        Toast.makeText(activity, it.summary, Toast.LENGTH_SHORT).show()
                    }
                }
                true
            }
        }

        findPreference<Preference>("consume_pro")?.run {
            // Hidden regardless of any condition.
            isVisible = false
            setOnPreferenceClickListener {
                activity.consumePro()
                true
            }
        }

        findPreference<Preference>("check_update")?.setOnPreferenceClickListener {
            activity.checkForUpdates()
            true
        }

        // If user's device has no vibrator
        if (VibratorHelper.create(activity) == null) {
            (findPreference<Preference>("enable_vibration") as? SwitchPreference)?.run {
                // A null helper means the device cannot vibrate, so the switch is forced off and
                // locked, and the length setting below is disabled with it.
                setSummary(R.string.has_no_vibrator)
                isChecked = false
                isEnabled = false
            }

            findPreference<Preference>("vibrate_length")?.isEnabled = false
        }

        for (key in arrayOf(
            "ping_interval", "good_counter", "bad_counter", "battery_limit_level",
            "vibrate_length", "number_of_status"
        )) {
            (findPreference<Preference>(key) as? SeekBarDialogPreference)
                ?.setValueFormatter {
                    // Each loop iteration captures its own key, so each entry's formatter picks
                    // its own unit. For example, battery_limit_level 15 renders as 15%, and
                    // number_of_status falls to else and shows the bare number.
                    when (key) {
                        "ping_interval" -> getString(R.string._seconds, it)
                        "battery_limit_level" -> "$it%"
                        "good_counter" -> getString(R.string._consecutive, it)
                        "bad_counter" -> getString(R.string._consecutive, it)
                        "vibrate_length" -> "$it ms"
                        else -> it.toString()
                    }
                }
        }

        // Called after all other setup, so the lock applies to the finished screen.
        disableWhileServiceRunning()
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread even when the event is posted from it, so
     * the event posted in onResume is handled after onResume returns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onReceiveMessageEvent(event: MainActivity.RefreshMenuEvent) {
        Log.d("SettingsFragment", "onReceiveMessageEvent: ${TaskService.isRunning()}")

        // Returns early when the current screen has no screen_ping entry.
        val screenPing = findPreference<Preference>("screen_ping") ?: return
        // Settings are rebuilt only when the service has stopped and screen_ping is disabled.
        if (!TaskService.isRunning() && !screenPing.isEnabled) {
            (activity as? SettingsActivity)?.resetFragment()
        }
    }

    override fun onPause() {
        // This matches the registration in onResume. EventBus rejects registering the same
        // subscriber twice, so the next onResume depends on this call.
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    companion object {
        /**
         * The root key goes into the arguments bundle under a prefixed argument name; a null
         * rootKey is stored as null.
         */
        fun newInstance(rootKey: String?): SettingsFragment {
            val args = Bundle()
            args.putString("com.daltano.materialpreference.PreferenceFragmentMaterial.PREFERENCE_ROOT", rootKey)
            val fragment = SettingsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
