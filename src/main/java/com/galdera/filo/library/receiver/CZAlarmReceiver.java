/*
 * Reads the target address from the intent, then loads, modifies and saves that Filo through
 * Repository before notifying the listener. The listener therefore receives the object only after
 * updateComfortValue has run.
 */
package com.galdera.filo.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.CZChangeStatusCallback;
import com.galdera.filo.service.constantValue.ComfortStatus;

/**
 * Marks a Filo's comfort status as activated when the "com.galdera.changestatuscz" broadcast
 * arrives, then informs the listener if one is set.
 */
public class CZAlarmReceiver extends BroadcastReceiver {

    /**
     * Null until setListener is called. Without it the new status is still stored, but no one is
     * told.
     */
    CZChangeStatusCallback czChangeStatusCallback;

    public void setListener(CZChangeStatusCallback czChangeStatusCallback){
        this.czChangeStatusCallback = czChangeStatusCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent != null){
            Log.i("CZ RECEIVER", intent.getAction());
        }

        if(intent != null && intent.getAction() != null && intent.getAction().equals("com.galdera.changestatuscz")){

            // "Message" and "ItemID" (-1 when absent) are only logged; the lookup uses the
            // "FiloAddress" extra alone.
            String message = intent.getStringExtra("Message");
            int itemID = intent.getIntExtra("ItemID", -1);
            String mAddressFilo = intent.getStringExtra("FiloAddress");

            Log.i("CZ RECEIVER", "message "+message+ " itemID "+itemID);

            Log.i("CZ RECEIVER", "sono nel receiver con questo filo "+mAddressFilo);

            Repository repository = Repository.getInstance(context);

            Filo fillo = repository.getFilo(mAddressFilo);
            fillo.setComfortActivated(ComfortStatus.ACTIVATE);
            repository.updateComfortValue(fillo);

            if(czChangeStatusCallback != null){
                czChangeStatusCallback.turnOnCZ(fillo);
            }else{
                Log.i("CZ", "Callback null");
            }

            Log.i("CZ RECEIVER", "ho aggiornato la comfort come attiva");

        }
    }
}
