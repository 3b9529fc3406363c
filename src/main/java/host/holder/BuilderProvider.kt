package host.holder

import host.dialog.HostDialogFragment.HostState as HostHolder

interface BuilderProvider {

    /**
     * Returns the HostHolder that callers use to build host configuration.
     */
    fun getBuilder(): HostHolder
}
