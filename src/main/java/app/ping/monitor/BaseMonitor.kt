package app.ping.monitor

/** A monitor that a service starts, shows in its notification and stops. */
abstract class BaseMonitor {

    /**
     * TaskService calls onStart before showNotification, which relies on what onStart sets.
     */
    abstract fun onStart()

    abstract fun onStop(fromUser: Boolean)

    abstract fun showNotification()
}
