/*
 * Runs one runtime permission request. The builder collects the permission and callback.
 * Construction registers an activity-result launcher. request() either gives the callback a token
 * to resume after a rationale, or launches the system dialog. Results from the launcher arrive
 * with fromSystemDialog set to true.
 */
package permission

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

class PermissionResult(val permission: String, val isGranted: Boolean)

interface PermissionCallback {
    fun onPermissionResult(result: PermissionResult, fromSystemDialog: Boolean)

    fun onPermissionRationaleShouldBeShown(permissionRequestToken: PermissionRequestToken)
}

/** Lets a rationale dialog go on with the request it interrupted. */
class PermissionRequestToken internal constructor(private val request: PermissionRequest) {
    fun continuePermissionRequest() = request.ask()
}

/** A runtime permission request; it registers its launcher when built, so build it before the activity starts. */
class PermissionRequest private constructor(
    private val activity: ComponentActivity,
    private val permission: String,
    private val callback: PermissionCallback
) {
    /**
     * Registration happens during construction. An activity that is already started rejects it,
     * which is why the class requires building early.
     */
    private val launcher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            callback.onPermissionResult(PermissionResult(permission, it), true)
        }

    fun request() {
        // When the platform suggests a rationale, the dialog waits until the callback uses the
        // token.
        if (activity.shouldShowRequestPermissionRationale(permission)) {
            callback.onPermissionRationaleShouldBeShown(PermissionRequestToken(this))
        } else ask()
    }

    internal fun ask() = launcher.launch(permission)

    class Builder(private val activity: ComponentActivity) {
        private var permission: String? = null
        private var callback: PermissionCallback? = null

        fun permission(permission: String) = apply { this.permission = permission }

        fun callback(callback: PermissionCallback) = apply { this.callback = callback }

        // Throws NullPointerException if permission or callback was never set.
        fun build() = PermissionRequest(activity, permission!!, callback!!)
    }
}
