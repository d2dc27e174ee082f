package com.galdera.filo.library.ble

/**
 * The watchdog scheduled with each reconnection attempt.
 */
typealias ReconnectionTimeoutTask = FiloManagerReconnectionTask
