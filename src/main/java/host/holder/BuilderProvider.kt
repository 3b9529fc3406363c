package host.holder

import host.dialog.HostDialogFragment.HostState

interface BuilderProvider {

    /**
     * Returns the HostState that callers use to build host configuration.
     */
    fun getBuilder(): HostState
}
