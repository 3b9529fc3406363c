package com.daltano.ping

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.preference.PreferenceManager
import app.util.SoundSettings
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import prefs.Preferences
import settings.PingPreferences

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Koin can only be started once per process, which is why each test calls stopKoin
        // afterwards.
        startKoin {
            androidContext(this@App)
            // single gives one PingPreferences for the whole process.
            modules(module { single { PingPreferences(androidContext()) } })
        }
        // The screen's defaults are stored before any screen listens for changes to them.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false)
        // The dark mode setting holds from the first screen after a restart.
        SoundSettings.applyDarkMode(Preferences.getSharedPreferences(this))
        // Notification channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // PingService's notifications are posted on this channel.
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("com.example.ping.service", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    companion object {
        /**
         * True when the system exempts this package from battery optimizations.
         */
        fun isIgnoringBatteryOptimizations(context: Context): Boolean =
            (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .isIgnoringBatteryOptimizations(context.packageName)
    }
}
