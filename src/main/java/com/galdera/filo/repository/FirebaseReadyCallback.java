package com.galdera.filo.repository;

/**
 * Callback notified when Firebase is ready for writes or authentication fails.
 */

public interface FirebaseReadyCallback {
    /**
     * Called when Firebase is ready to accept writes.
     */
    void writeReady();

    /**
     * Called when authentication fails.
     */
    void failedAuth();
}
