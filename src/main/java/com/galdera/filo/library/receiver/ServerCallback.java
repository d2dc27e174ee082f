/*
 * Declares one callback, serverOpened, with no arguments or result.
 */
package com.galdera.filo.library.receiver;

public interface ServerCallback {

    void serverOpened();
}
