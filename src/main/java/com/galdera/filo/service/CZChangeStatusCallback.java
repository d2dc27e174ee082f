package com.galdera.filo.service;

import com.galdera.filo.model.Filo;

/**
 * Told by CZAlarmReceiver when a Filo's comfort zone has been turned back on.
 */
public interface CZChangeStatusCallback {
    void turnOnCZ(Filo filo);
}
