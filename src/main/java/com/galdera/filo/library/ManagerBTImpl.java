/*
 * Serves the binder interface generated for ManagerBTInterface by forwarding each call to the
 * process-wide FiloManager singleton, so every bound client drives the same Bluetooth manager. The
 * constructor loads the user's stored devices from Repository into that manager. Clients register
 * one callback of each kind: connection, write, pair and read. The read, write, connect and RSSI
 * methods return nothing, so any result reaches a client only through those callbacks.
 */
package com.galdera.filo.library;

import android.content.Context;
import android.os.RemoteException;

import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.library.ble.FiloManager;
import com.galdera.filo.library.ble.ble_utilities.def_value.BleUUID;
import com.galdera.filo.library.callback.ConnectionCallback;
import com.galdera.filo.library.callback.PairCallback;
import com.galdera.filo.library.callback.ReadCallback;
import com.galdera.filo.library.callback.WriteCallback;
import com.galdera.filo.library.model.FiloBT;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.constantValue.FiloType;

import java.util.ArrayList;
import java.util.List;

public class ManagerBTImpl extends ManagerBTInterface.Stub {
    /**
     * Shared singleton: all instances of this class point at the same manager, which also serves
     * as the lock in start.
     */
    private FiloManager filoManager;
    private Context context;

    public ManagerBTImpl(Context context) {
        this.context = context;
        // A null result becomes an empty list, so the manager always receives a list. The cast
        // below requires the repository to return an ArrayList; any other List type throws
        // ClassCastException.
        List<FiloBT> fb = Repository.getInstance(context).getFiloBTDeviceByUser();
        if (fb == null)
            fb = new ArrayList<>();
        filoManager = FiloManager.INSTANCE;
        filoManager.setInstance(context);
        filoManager.setFilo_list((ArrayList<FiloBT>) fb);
    }

    @Override
    public void scanDevice() throws RemoteException {
        // Scan filtered by the fixed name "FILO".
        filoManager.scanDevice2("FILO");
    }

    @Override
    public void registerCallback(ConnectionCallback msc) throws RemoteException {
        Log.i("FILOMNG unregister", (msc != null)+"");
        filoManager.setCallback(msc);
    }

    @Override
    public void appInBackground() throws RemoteException {

    }

    @Override
    public void unregisterCallback(ConnectionCallback msc) throws RemoteException {
        Log.i("FILOMNG unregister", (msc != null)+"");
        // Only one connection callback is held at a time. It is cleared only while it is still the
        // one passed, so a screen stopping after the next one registered leaves that one's in place.
        if (filoManager.getStatusCallback() == msc)
            filoManager.setStatusCallback(null);
    }

    @Override
    public void readBattery(FiloBT mfilo) throws RemoteException {
        filoManager.read(mfilo, BleUUID.Characteristic.BATTERY_LEVEL);
    }

    @Override
    public void registerWriteCallback(WriteCallback wc) throws RemoteException {
        filoManager.setWriteCallback(wc);
    }

    @Override
    public void unregisterWriteCallback(WriteCallback wc) throws RemoteException {
        // Cleared only if wc is still the registered one, so a late unregister from an old client
        // does not remove a newer client's callback.
        if (filoManager.getWriteCallback() == wc)
            filoManager.setWriteCallback(null);
    }

    @Override
    public void registerPairCallback(PairCallback pc) throws RemoteException {
        filoManager.setPairCallback(pc);
    }

    @Override
    public void unregisterPairCallback(PairCallback pc) throws RemoteException {
        Log.i("FILOMNG unregister PAIRCB", (pc != null)+"");
        // Unlike the other unregister methods, this clears the pair callback whatever pc is,
        // including one registered by another client after pc.
        filoManager.setPairCallback(null);
    }

    @Override
    public void registerReadCallback(ReadCallback rc) throws RemoteException {
        filoManager.setReadCallback(rc);
    }

    @Override
    public void unregisterReadCallback(ReadCallback rc) throws RemoteException {
        // Same identity check as for write callbacks.
        if (filoManager.getReadCallback() == rc)
            filoManager.setReadCallback(null);
    }

    @Override
    public void readFirmware(FiloBT mfilo) throws RemoteException {
        // FILOTAG devices are read from a different firmware-revision characteristic than other
        // types; getType must not return null here.
        if(mfilo.getType().equals(FiloType.FILOTAG)) {
            filoManager.read(mfilo, BleUUID.Characteristic.SOFTWARE_REVISION_STRING_FILOTAG);
        } else {
            filoManager.read(mfilo, BleUUID.Characteristic.SOFTWARE_REVISION_STRING);
        }
    }

    @Override
    public void readSerialNumber(FiloBT mfilo) throws RemoteException {
        filoManager.read(mfilo, BleUUID.Characteristic.SERIAL_NUMBER_STRING);
    }

    @Override
    public void connect(FiloBT mfilo) throws RemoteException {
        filoManager.connect(mfilo);
    }

    @Override
    public void connectFiloTag(FiloBT mfilo) throws RemoteException {
        filoManager.connect(mfilo);
    }

    @Override
    public void disconnect(FiloBT mfilo) throws RemoteException {
        filoManager.disconnect(mfilo);
    }

    @Override
    public void readRssi(FiloBT mfilo) throws RemoteException {
        filoManager.readRssi(mfilo);
    }

    @Override
    public void stopRssi(FiloBT mfilo) throws RemoteException {
        filoManager.stopRssi(mfilo);
    }

    @Override
    public void ringingFilo(FiloBT mfilo) throws RemoteException {
        Log.i("MANAGERBTIMPL", "Ringing");
        // Sends the one-byte value 2 through FiloManager.write; stopRinging sends 0 the same way.
        filoManager.write(mfilo, new byte[]{2});
    }

    @Override
    public void stopRinging(FiloBT mfilo) throws RemoteException {
        filoManager.write(mfilo, new byte[]{0});
    }

    @Override
    public void scanDevice2(String name) throws RemoteException {
        filoManager.scanDevice2("FILO-TAG");
    }

    @Override
    public void stop() {
        // Only delegates; the already-started flag that start checks is left as it is.
        filoManager.stop();
    }

    @Override
    public void start() {
        // The already-started flag keeps FiloManager.start from running twice across instances and
        // binder threads: the flag is tested and set under the shared manager's lock.
        synchronized (filoManager) {
            if(!filoManager.getAlreadyStarted()){
                filoManager.start(context);
                filoManager.setAlreadyStarted(true);
            }
        }
    }

    @Override
    public void getStatusConnection(FiloBT device) throws RemoteException {
        // Forwards the query; since nothing is returned here, any status must reach the client
        // through FiloManager.
        filoManager.getStatusConnection(device);
    }
}
