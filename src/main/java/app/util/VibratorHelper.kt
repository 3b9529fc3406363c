/*
 * Wraps the platform vibrator so callers can run a single vibration of a given length. The
 * vibrator service is looked up again on each call, using VibratorManager on Android S and later
 * and the Vibrator service on earlier versions.
 */
package app.util

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

class VibratorHelper private constructor(private val context: Context) {

    companion object {
        /**
         * Returns null when the device has no vibrator, so callers hold a helper only on hardware
         * that can vibrate. It keeps the application context rather than the context passed in.
         */
        fun create(context: Context): VibratorHelper? {

            val deviceSupportsVibrate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                manager.defaultVibrator.hasVibrator()
            } else {
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                @Suppress("DEPRECATION")
                vibrator.hasVibrator()
            }

            return if (deviceSupportsVibrate) {
                VibratorHelper(context.applicationContext)
            } else null
        }
    }

    fun vibrate(millis: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            val vibrator = manager.defaultVibrator
            // Cancelling first makes the new one-shot replace any vibration still running.
            vibrator.cancel()
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.cancel()
            // VibrationEffect exists only from Android O; older versions fall back to the
            // deprecated duration overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(millis)
            }
        }
    }
}
