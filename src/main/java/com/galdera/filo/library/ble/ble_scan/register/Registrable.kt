package com.galdera.filo.library.ble.ble_scan.register

/**
 * Something that is started with register() and stopped with unregister(), such as a scan.
 */
interface Registrable {
    fun register()
    fun unregister()
}
