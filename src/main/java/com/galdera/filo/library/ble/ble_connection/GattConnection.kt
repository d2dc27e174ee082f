package com.galdera.filo.library.ble.ble_connection

/**
 * Zero is the GATT success status code.
 */
private const val STATUS_SUCCESS = 0
