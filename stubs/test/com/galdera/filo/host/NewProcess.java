package com.galdera.filo.host;

import com.galdera.filo.library.ble.FiloManager;

import java.util.Timer;

/**
 * Stand-in for a new app process, for the Bluetooth manager: Robolectric runs every test in one
 * process, so FiloManager (one object for the process) would keep an earlier test's links, queues,
 * callbacks and timers (reconnection watchdog and cycle, RSSI reads). This clears them, as a new
 * process starts without them.
 */
public final class NewProcess {
    private NewProcess() {
    }

    public static void bluetoothManager() {
        FiloManager manager = FiloManager.INSTANCE;
        for (Timer timer : new Timer[] {manager.getClientTimerResp(), manager.getReconnectTimer(), manager.getTimerReadRssi()}) timer.cancel();
        manager.setClientTimerResp(new Timer());
        manager.setAlreadyStarted(false);
        manager.setServer(null);
        manager.setPairCallback(null);
        manager.setReadCallback(null);
        manager.setWriteCallback(null);
        manager.setDevice2connected(null);
        manager.getDevicesConnected().clear();
        manager.getDevicesConnecting().clear();
        manager.getDevicesDisconnected().clear();
        manager.getSound().clear();
        manager.getFilo2timeStrongNot().clear();
    }
}
