/*
 * Keeps one PingService monitor alive for as long as the service is started, and acts as that
 * monitor's Listener. The monitor posts notifications or promotes the service to the foreground
 * through the service. A static flag tells other code whether the service is between its first
 * start command and destroy.
 */
package com.daltano.ping.core

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import app.ping.monitor.PingService

/** Foreground service that runs the [PingService] monitor while it is started. */
class TaskService : Service(), PingService.Listener {

    private var monitor: PingService? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated start commands reuse the existing monitor.
        if (monitor == null) {
            running = true
            // onStart sets the host and icons that showNotification uses.
            monitor = PingService(this).apply {
                onStart()
                showNotification()
            }
        }
        // If the process is killed, the system does not recreate this service.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        // The monitor is stopped before the flag clears, marked as a user stop.
        monitor?.onStop(true)
        monitor = null
        super.onDestroy()
    }

    override fun postNotification(notification: Notification, id: Int) {
        NotificationManagerCompat.from(this).notify(id, notification)
    }

    override fun startForegroundNotification(notification: Notification, id: Int) {
        startForeground(id, notification)
    }

    companion object {
        private var running = false

        fun isRunning() = running
    }
}
