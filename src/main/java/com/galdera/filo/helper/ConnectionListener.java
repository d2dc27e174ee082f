/*
 * Turns connection, position and write-result callbacks into Handler messages, so the receiver
 * handles them on the Handler's thread. Each message has what 0 and a Bundle holding the FILO
 * parcelable and an UPDATE tag of "state", "position" or "write". EVENT_WRITE is true only for
 * write results, so the receiver can tell them apart.
 */
package com.galdera.filo.helper;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.galdera.filo.library.callback.ConnectionCallback;
import com.galdera.filo.library.callback.WriteCallback;
import com.galdera.filo.library.model.FiloBT;
import com.galdera.filo.library.model.FiloLocation;

public class ConnectionListener implements ConnectionCallback, WriteCallback {

    Handler handler;
    public boolean list = false;

    public ConnectionListener(Handler _handler) {
        handler = _handler;
    }

    @Override
    public void connection_state(FiloBT filo, int state) throws RemoteException {
        Message message = handler.obtainMessage( 0);
        Bundle bundle = new Bundle();
        bundle.putBoolean("EVENT_WRITE",false);
        bundle.putParcelable("FILO", filo);
        bundle.putString("UPDATE", "state");
        message.setData(bundle);
        handler.sendMessage(message);
    }

    @Override
    public void update_position(FiloBT f, FiloLocation position) throws RemoteException {

        Message mes = handler.obtainMessage( 0);
        Bundle bund = new Bundle();
        bund.putParcelable("FILO", f);
        bund.putString("UPDATE", "position");
        bund.putParcelable("LOCATION", position);
        bund.putBoolean("EVENT_WRITE",false);
        mes.setData(bund);
        handler.sendMessage(mes);

    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public void result(FiloBT filo, boolean success, byte[] message) throws RemoteException {
        // The two-argument obtainMessage also puts the boxed success flag in obj, the same value
        // as WRITE_SUCCESS in the bundle.
        Message mes = handler.obtainMessage(0,success);
        Bundle bund = new Bundle();
        bund.putParcelable("FILO",filo);
        bund.putBoolean("EVENT_WRITE",true);
        bund.putBoolean("WRITE_SUCCESS",success);
        // The message array must hold at least one byte; the flag is true only when that first
        // byte equals 2.
        bund.putBoolean("FILO_RINGING",message[0]==2);
        bund.putString("UPDATE", "write");
        mes.setData(bund);
        handler.sendMessage(mes);
    }
}
