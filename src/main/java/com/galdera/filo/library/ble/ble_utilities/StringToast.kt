package com.galdera.filo.library.ble.ble_utilities

/**
 * Same JVM signature as toast(String), so it lives in its own file.
 */
fun String.toast() = toast(this)
