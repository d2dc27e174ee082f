/*
 * Answers messages from a paired wearable over the Wearable message API, choosing what to do by
 * the message path. A "/wear" request stores the sender's node id in default shared preferences,
 * reads the repository's JSON, connects a static GoogleApiClient that all instances of the service
 * share, and sends that JSON back to the same node on "/filolist". "/ring" and "/stop" carry a MAC
 * address as text. The Filo found for it goes to MyService in an Intent whose action says to start
 * or stop ringing. The three connection callbacks have empty bodies.
 */
package com.galdera.filo.service.wearService;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.MyService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class DataLayerListenerService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * A long literal in milliseconds, so blockingConnect is given TimeUnit.MILLISECONDS to match.
     */
    private static final long CONNECTION_TIME_OUT_MS = 30000l;
    /**
     * Static, so the one client outlives each service instance and is built lazily on the first
     * "/wear" message.
     */
    private static GoogleApiClient googleApiClient;

    /**
     * Holds the sender of the latest "/wear" message, which is also the node the reply goes to.
     */
    private String nodeId;
    private Repository repository;

    Node mNode = null;

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Fetched before any path check because the "/wear", "/ring" and "/stop" branches all read
        // from it.
        repository = Repository.getInstance(getApplicationContext());

        // check to see if received message
        if (messageEvent.getPath().equals("/wear")) {
            Log.i("comunicazione tel", "Ricevuto SUCCESS");

            // The id is saved under "nodeId" so it survives after this message is handled; commit
            // writes it synchronously before the reply is built.
            nodeId = messageEvent.getSourceNodeId();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("nodeId",nodeId);
            editor.commit();

            Log.i("scanCallback", "mobile");
            // Starts as an empty object, so if getJSON throws, the reply still goes out and
            // carries "{}".
            JSONObject obj= new JSONObject();
            try {
                obj = repository.getJSON();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // One client is built and kept for every "/wear" message; it connects again only when it
            // is not connected.
            if (googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(getApplicationContext()).addApi(Wearable.API).build();
            }
                             /*Connect the GoogleApiClient*/
            if((googleApiClient != null) && !(googleApiClient.isConnected() || googleApiClient.isConnecting())) {
                // Messages arrive on the listener's own thread, so it can wait up to 30 s for the
                // connection; if it is still not ready by then, sendMessage below fails and only
                // success is logged.
                googleApiClient.blockingConnect(CONNECTION_TIME_OUT_MS, TimeUnit.MILLISECONDS);
            }
            // The payload is the JSON text as bytes in the platform default charset, addressed to
            // the node that sent the request.
            PendingResult<MessageApi.SendMessageResult> pendingResult = Wearable.MessageApi.sendMessage(googleApiClient,
                    nodeId,
                    "/filolist",
                    obj.toString().getBytes() );

            // The callback only acts on success; a failed send leaves no trace here.
            pendingResult.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                @Override
                public void onResult(@NonNull MessageApi.SendMessageResult sendMessageResult) {
                    if(sendMessageResult.getStatus().isSuccess()) {
                        Log.i("comunicazione tel","mandato wear SUCCESS");
                    }
                }
            });
        }
        // The path checks are separate ifs, but the paths differ, so a message runs at most one
        // branch.
        if (messageEvent.getPath().equals("/ring")) {

            // Get the message

            byte[] data = messageEvent.getData();
            // The payload bytes are read as text in the default charset and used directly as the
            // repository lookup key.
            String mac_address = new String(data);
            Log.i("mac_address", mac_address);
            Filo filo = repository.getFilo(mac_address);


            // MyService decides what to do from the action string, and the looked-up Filo travels
            // with the Intent under the key "FILO".
            Intent i= new Intent(getApplicationContext(), MyService.class);
            i.putExtra("FILO",filo);
            i.setAction(ServiceAction.RINGING);
            startService(i);

        }
        // This works like "/ring", with the same MAC payload and lookup, but it sends the
        // STOP_RINGING action instead.
        if (messageEvent.getPath().equals("/stop")) {
            byte[] data = messageEvent.getData();
            String mac_address = new String(data);
            Log.i("mac_address", mac_address);
            Filo filo = repository.getFilo(mac_address);


            Intent i= new Intent(getApplicationContext(), MyService.class);
            i.putExtra("FILO",filo);
            i.setAction(ServiceAction.STOP_RINGING);
            startService(i);
        }
        if (messageEvent.getPath().equals("/wear")) {

        }

    }


    /**
     * These bodies are empty, so connection state is checked only inside onMessageReceived.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
