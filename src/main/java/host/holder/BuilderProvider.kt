package host.holder

import host.HostHolder

interface BuilderProvider {

    /**
     * Returns the HostHolder that callers use to build host configuration.
     */
    fun getBuilder(): HostHolder
}
