package com.galdera.filo.library.ble.ble_connection

import java.util.concurrent.CancellationException

/**
 * Thrown when the connection has been irrevocably closed.
 */
class ConnectionClosedException(cause: Throwable? = null) :
        CancellationException("The connection has been irrevocably closed.") {

    /**
     * CancellationException has no cause parameter, so the cause is attached after construction; a
     * null cause is allowed.
     */
    init {
        initCause(cause)
    }
}
