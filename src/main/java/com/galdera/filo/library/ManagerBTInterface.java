/*
 * Declares the commands the service offers: scanning, starting and stopping, connecting and
 * disconnecting, reading battery, firmware, serial number and signal strength, and ringing. It
 * also declares register and unregister pairs for four kinds of callback. Each device command
 * takes a Parcelable FiloBT. The nested Stub is a Binder that attaches itself under a descriptor
 * string, so that asInterface can find it again through queryLocalInterface.
 */
package com.galdera.filo.library;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.galdera.filo.library.callback.ConnectionCallback;
import com.galdera.filo.library.callback.PairCallback;
import com.galdera.filo.library.callback.ReadCallback;
import com.galdera.filo.library.callback.WriteCallback;
import com.galdera.filo.library.model.FiloBT;

/**
 * Binder interface of MyService. The screens bind in the same process, so the Stub is handed over
 * as it is and there is no Proxy: the callbacks passed in are used directly.
 */
public interface ManagerBTInterface extends IInterface
{
    void scanDevice() throws RemoteException;
    void scanDevice2(String name) throws RemoteException;
    void start() throws RemoteException;
    void stop() throws RemoteException;
    void appInBackground() throws RemoteException;
    void connect(FiloBT filo) throws RemoteException;
    void connectFiloTag(FiloBT filo) throws RemoteException;
    void disconnect(FiloBT filo) throws RemoteException;
    void getStatusConnection(FiloBT filo) throws RemoteException;
    void readBattery(FiloBT filo) throws RemoteException;
    void readFirmware(FiloBT filo) throws RemoteException;
    void readSerialNumber(FiloBT filo) throws RemoteException;
    void readRssi(FiloBT filo) throws RemoteException;
    void stopRssi(FiloBT filo) throws RemoteException;
    void ringingFilo(FiloBT filo) throws RemoteException;
    void stopRinging(FiloBT filo) throws RemoteException;
    void registerCallback(ConnectionCallback callback) throws RemoteException;
    void unregisterCallback(ConnectionCallback callback) throws RemoteException;
    void registerPairCallback(PairCallback callback) throws RemoteException;
    void unregisterPairCallback(PairCallback callback) throws RemoteException;
    void registerReadCallback(ReadCallback callback) throws RemoteException;
    void unregisterReadCallback(ReadCallback callback) throws RemoteException;
    void registerWriteCallback(WriteCallback callback) throws RemoteException;
    void unregisterWriteCallback(WriteCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements ManagerBTInterface
    {
        /**
         * Used both to attach and to look up the local interface; if the two uses differ,
         * asInterface returns null.
         */
        private static final String DESCRIPTOR = "com.galdera.filo.library.ManagerBTInterface";

        public Stub()
        {
            // Ties this object to DESCRIPTOR, which queryLocalInterface matches later in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local Stub behind the binder; a null binder, or one from another process,
         * gives null.
         */
        public static ManagerBTInterface asInterface(IBinder binder)
        {
            if(binder == null)
            {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof check also gives null for a local interface of another type stored
            // under the same descriptor.
            return localInterface instanceof ManagerBTInterface ? (ManagerBTInterface)localInterface : null;
        }

        public IBinder asBinder()
        {
            // The binder handed to clients is the Stub itself.
            return this;
        }
    }
}
