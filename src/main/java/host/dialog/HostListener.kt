/*
 * Callback that receives keyed values; the host dialog sends its chosen authority.
 */
package host.dialog

interface HostListener {

    fun putValue(key: String, value: String?)
}
