/*
 * Callback pair fired by LocationTurnOnOffReceiver when system location switches off or on.
 */
package com.galdera.filo.geolocation;

public interface TurnLocationListener {
    void turnLocationOnAction();
    void turnLocationOffAction();
}
