/*
 * Serves as the app-wide entry point for device records, putting the local store (FiloRepository),
 * the Firebase user session, the optional Firebase copy and connected wearables behind one
 * singleton. Most writes look up the stored record by Bluetooth address, and the user-scoped ones
 * also by the signed-in user's uid, then change the record and store it back. A stored
 * connection-state or position change is then pushed to wearables as JSON and, when
 * FiloConfig.firebasesin is set, to Firebase. getInstance must be called before anything else,
 * since it supplies the Context and creates the shared FiloRepository that every method uses.
 */
package com.galdera.filo.repository;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;

import com.galdera.filo.FiloConfig;
import com.galdera.filo.activity.utility.adapter.PositionAdapter;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.geolocation.CurrentPosition;
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState;
import com.galdera.filo.library.model.FiloBT;
import com.galdera.filo.model.Filo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Repository {

    private static final long CONNECTION_TIME_OUT_MS = 100L;
    /**
     * Created eagerly, so the null check in getInstance only creates an instance if this field has
     * been cleared.
     */
    private static Repository ourInstance = new Repository();
    private static FiloRepository filoRepository;
    /**
     * Replaced on every getInstance call, while filoRepository keeps the Context it was built with
     * on the first call.
     */
    private static Context context;
    private static GoogleApiClient googleApiClient;

    //Preferences
    public static final String PREFS_LIST_FILO = "LIST_FILO";
    public static final String PREFS_PAIRED_FILO = "PAIRED_FILO";

    /**
     * Filled only by getValue. Each public getter calls getValue first, so these fields hold a
     * snapshot from the most recent call.
     */
    List<Filo> filoList;
    List<Filo> filoListByUser;
    private List<FiloBT> filoBTDeviceByUser;
    ArrayList<FiloBT> filobtlist;

    /**
     * Starts false and is set by each node query in sendMessageOnWearable. While it is true,
     * connection and position changes are not sent to wearables.
     */
    private boolean noWearable = false;

    public static Repository getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new Repository();
        }
        Repository.context = context;

        if (filoRepository == null) {
            filoRepository = new FiloRepository(context);
        }
        return ourInstance;
    }

    private Repository() {
    }

    public List<Filo> getFiloDevice() {
        getValue();
        return filoList;
    }

    public List<Filo> getFiloDeviceByUser() {
        getValue();
        return filoListByUser;
    }

    public List<FiloBT> getFiloBTDevice() {
        getValue();
        return filobtlist;
    }

    public List<FiloBT> getFiloBTDeviceByUser() {
        getValue();
        return filoBTDeviceByUser;
    }

    public void getValue() {
        filoList = filoRepository.getAllFilo();


        // Without a signed-in, non-anonymous user, the per-user list falls back to every stored
        // record; otherwise it holds the user's records that the store reports as not deleted.
        if (FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().isAnonymous())
            filoListByUser = filoRepository.getAllFilo();
        else
            filoListByUser = filoRepository.getFiloListNotDeletedByUser(FirebaseAuth.getInstance().getCurrentUser().getUid());


        filobtlist = new ArrayList<>();
        // Only records whose deleted value is exactly 1 are dropped, so values 0 or 2 stay in. A
        // null or empty source list yields an empty list, not null.
        if (filoList != null && !filoList.isEmpty())
            for (Filo filo : filoList) {
                if (filo.getDeleted() != 1) filobtlist.add(filo);
            }

        filoBTDeviceByUser = new ArrayList<>();
        if (filoListByUser != null && !filoListByUser.isEmpty())
            for (Filo filo : filoListByUser) {
                if (filo.getDeleted() != 1) filoBTDeviceByUser.add(filo);
            }
    }

    public void saveValue(Filo filo) {
        // Insert-or-update keyed on the Bluetooth address alone, regardless of user.
        if (filoRepository.getFilo(filo.getAddress()) == null) {
            filoRepository.addFilo(filo);
        } else {
            filoRepository.updateFilo(filo);
        }
    }

    /**
     * Makes the same address-keyed choice as saveValue, but through the store's setup variants.
     */
    public void saveValueAtSetup(Filo filo) {
        if (filoRepository.getFilo(filo.getAddress()) == null) {
            filoRepository.addFiloSetup(filo);
        } else {
            filoRepository.updateFiloSetup(filo);
        }
    }

    /**
     * Only updates; a record that is not yet stored is ignored rather than added.
     */
    public void updateValue(Filo filo) {
        if (filoRepository.getFilo(filo.getAddress()) != null) {
            filoRepository.updateFilo(filo);
        }
    }

    public void updateStateConnection(FiloBT filoBT) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Only the signed-in, non-anonymous user's own record is touched; otherwise the call does
        // nothing.
        if (firebaseUser != null && !firebaseUser.isAnonymous()) {
            Filo temp = filoRepository.getFilo(filoBT.getAddress(), firebaseUser.getUid());
            if (temp != null) {
                // Writing only on a real change avoids repeated store writes, wearable messages
                // and Firebase uploads when the same state is reported again.
                if (temp.getState_connection() != filoBT.getState_connection()) {
                    Timber.e(filoBT.getAddress() + " " + filoBT.getState_connection());
                    temp.setState_connection(filoBT.getState_connection());
                    //todo check if updated on room
                    filoRepository.updateFiloConnectionState(temp);

                    if (!noWearable)
                        updateStateConnectionOnWear(temp);

                    if (FiloConfig.firebasesin) FirebaseRepository.getInstance().updateConnectionState(temp);

                } else {
                    Timber.e("NON CAMBIO");
                }
            }
        }
    }

    public void updateBTInfo(Filo filo) {
        if (filoRepository.getFilo(filo.getAddress()) != null) {
            filoRepository.updateFiloBTInfo(filo);
        }
    }

    public void updateSerialNumber(FiloBT filoBT) {
        Log.i("UPDATE_SN", filoBT.getSerial_number());
        Filo temp = filoRepository.getFilo(filoBT.getAddress());
        // Accepts the new serial number only when the stored one is null or between 2 and 11
        // characters long. Example: a stored 4-character value is replaced, while a stored value
        // of 12 characters, or of length 0 or 1, is kept.
        if (temp != null && (temp.getSerial_number() == null || temp.getSerial_number() != null && temp.getSerial_number().length() > 1) && (temp.getSerial_number() == null || (temp.getSerial_number() != null && temp.getSerial_number().length() < 12))) {
            temp.setSerial_number(filoBT.getSerial_number());
            filoRepository.updateFiloSerialNumber(temp);
            FirebaseRepository.getInstance().updateFiloSNReady(temp);
        }
    }

    public void updateNameCategory(Filo filo) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null && !firebaseUser.isAnonymous()) {
            // The local rename needs the user's record to exist, but the Firebase update below is
            // sent whenever the user is signed in and the flag is set.
            Filo temp = filoRepository.getFilo(filo.getAddress(), firebaseUser.getUid());
            if (temp != null) {
                filoRepository.updateNameCategoryValue(filo);

            }
            if (FiloConfig.firebasesin) FirebaseRepository.getInstance().updateNameCategory(filo);
        }
    }

    public Filo getFilo(String filoAddress) {
        return filoRepository.getFilo(filoAddress);
    }

    /**
     * Returns null for signed-out or anonymous sessions, which makes both position updates do
     * nothing then.
     */
    public Filo getFiloByUser(String filoAddress) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null && !firebaseUser.isAnonymous()) {
            return filoRepository.getFilo(filoAddress, firebaseUser.getUid());
        } else {
            return null;
        }
    }

    public void updateFilo(FiloBT filo, int newStatus) {
        // Looks the record up by address only, with no user filter, and writes only when the
        // status differs.
        Filo filoFromDB = filoRepository.getFilo(filo.getAddress());
        if (filoFromDB != null && filoFromDB.getState_connection() != newStatus) {
            Log.i("Filo_UPDATED ", filoFromDB.getName() + " OLD_STATUS: " + filoFromDB.getState_connection() + " NEW_STATUS: " + newStatus);
            filoFromDB.setState_connection(newStatus);
            //todo check if updated on room
            filoRepository.updateFilo(filoFromDB);
        }
    }

    public void removeFilo(FiloBT filo) {
        Filo temp = filoRepository.getFilo(filo.getAddress());
        if (temp != null) {
            filoRepository.deleteFilo(temp);
        }
    }

    public void updateFiloLastPosition(FiloBT filo) {

        Filo temp = getFiloByUser(filo.getAddress());
        if (temp != null) {

            try {
                // The phone's own current position is used as the device's last position.
                Location loc = CurrentPosition.getInstance(context).getPosition();
                if (loc == null) {

                    temp.setState_connection(filo.getState_connection());
                    temp.setPosition("");
                    temp.setLastTimePosition(System.currentTimeMillis());
                    // -91 and -181 lie outside the valid latitude and longitude ranges of ±90 and
                    // ±180, so they cannot be mistaken for a real fix.
                    temp.setLatitude(-91);
                    temp.setLongitude(-181);
                    temp.setAccuracy(0);


                } else {
                    Log.i("POSITION FILO ", filo.toString() + " " + CurrentPosition.getInstance(context).getPosition().toString());

                    long ctime = System.currentTimeMillis();
                    long ptime = loc.getTime();
                    long elapse = ctime - ptime;
                    // 2 * 60 * 1000 = 120000 ms. A fix taken 90 s ago is stored; one taken 150 s
                    // ago is only logged.
                    if (elapse < 2 * 60 * 1000) {//update if last update is less than 2 min

                        //Update DB
                        temp.setState_connection(filo.getState_connection());
                        temp.setLastTimePosition(loc.getTime());
                        temp.setLongitude(loc.getLongitude());
                        temp.setLatitude(loc.getLatitude());
                        temp.setAccuracy(loc.getAccuracy());
                        temp.setPosition(PositionAdapter.getInstance().getMyPosAddress(loc.getLatitude(), loc.getLongitude(), context));

                        //DB update
                        filoRepository.updatePositionValue(temp);


                        Log.i("POSUPDATE DISCONNECT", temp.toString());
                        if (!noWearable)
                            updatePositionOnWear(temp);

                    } else Log.i("POSUpDISCelse", loc.toString());

                    // Runs whether or not the fix was fresh enough to store; with a stale fix,
                    // temp carries the values read from the store.
                    if (FiloConfig.firebasesin) FirebaseRepository.getInstance().updateLastPosition(temp);

                }
            } catch (NullPointerException ex) {
                // Any NullPointerException in the lookup, geocoding or writes ends the update
                // here; writes that already happened are kept.
                Timber.e("POSITION EXCEPTION" + ex.getMessage());
            }
        }
    }


    /**
     * Follows the same flow as the one-argument overload, but takes the position from the caller
     * and applies no age check. A null location stores the out-of-range placeholder coordinates,
     * and any other fix is stored as given.
     */
    public void updateFiloLastPosition(FiloBT filo, Location loc) {
        Timber.e("DEVO FARE UPDATE POSITION " + filo.getAddress() + " " + filo.getState_connection());
        Filo temp = getFiloByUser(filo.getAddress());
        if (temp != null) {
            try {

                if (loc == null) {
                    Timber.e("POSITION NULL" + filo.getAddress() + " " + filo.getState_connection());
                    temp.setState_connection(filo.getState_connection());
                    temp.setPosition("");
                    temp.setLastTimePosition(System.currentTimeMillis());
                    temp.setLatitude(-91);
                    temp.setLongitude(-181);
                    temp.setAccuracy(0);
                    //DB update
                    filoRepository.updatePositionValue(temp);


                } else {
                    // These log lines show the phone's own position, which may still be unknown (null).
                    Timber.e("POSITION FILO" + filo.getAddress() + " " + filo.getState_connection() + " " + String.valueOf(CurrentPosition.getInstance(context).getPosition()));
                    Log.i("POSITION FILO ", filo.toString() + "\n" + String.valueOf(CurrentPosition.getInstance(context).getPosition()));

                    //Update DB
                    temp.setState_connection(filo.getState_connection());
                    temp.setLastTimePosition(loc.getTime());
                    temp.setLongitude(loc.getLongitude());
                    temp.setLatitude(loc.getLatitude());
                    temp.setAccuracy(loc.getAccuracy());
                    temp.setPosition(PositionAdapter.getInstance().getMyPosAddress(loc.getLatitude(), loc.getLongitude(), context));


                    //DB update
                    filoRepository.updatePositionValue(temp);


                    Log.i("POSUPDATE DISCONNECT", temp.toString());
                    if (!noWearable)
                        updatePositionOnWear(temp);

                }
                // Sent after either branch, so Firebase also receives the placeholder position.
                if (FiloConfig.firebasesin) FirebaseRepository.getInstance().updateLastPosition(temp);
            } catch (NullPointerException ex) {
                Timber.e("POSITION EXCEPTION" + ex.getMessage());
            }
        }
    }


    private void updateStateConnectionOnWear(Filo filo) {
        sendMessageOnWearable(filo, "/database");
    }

    private void updatePositionOnWear(Filo filo) {
        sendMessageOnWearable(filo, "/filoLocationChanged");
    }

    public void sendMessageOnWearable(Filo f, String mes) {
        // The client is built once and reused across calls. connect is not awaited, and the node
        // list below comes from the NodeClient independently of the client.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Wearable.API)
                    .build();
            googleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    connectionResult.getErrorMessage();
                }
            });
        }
        if (!googleApiClient.isConnected())
            googleApiClient.connect();


        // The query is asynchronous, so this method returns before anything is sent, and callers
        // checking noWearable see the result of the previous query.
        Wearable.getNodeClient(context).getConnectedNodes().addOnSuccessListener(new OnSuccessListener<List<Node>>() {
            @Override
            public void onSuccess(List<Node> result) {
                if (result != null) {
                    if (result.size() == 0) {
                        noWearable = true;
                    } else {
                        noWearable = false;
                        // Each connected node receives its own copy of the same payload on the
                        // path given in mes, such as /database or /filoLocationChanged.
                        for (Node node : result) {
                            JSONObject js = null;
                            try {
                                // A given record sends a one-entry array, while a null record
                                // sends every device of the current user from getJSON; both use
                                // the {"filo":[...]} shape.
                                if (f != null)
                                    js = getJSONSingolo(f);
                                else
                                    js = getJSON();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            //                            nodeId is the Id of the wear device to which you would like to send the message to.
                            //                            bytes are the raw bytes of your data.
                            Wearable.getMessageClient(context).sendMessage(node.getId(), mes, js.toString().getBytes())
                                    .addOnSuccessListener(new OnSuccessListener<Integer>() {
                                        @Override
                                        public void onSuccess(Integer integer) {
                                            Log.i("RESULT", "" + integer);
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.i("FAILURE", e.toString());
                                        }
                                    });
                        }
                    }
                }
            }
        });
    }

    /**
     * Stores every initialized device that is not deleted as disconnected.
     */
    public void updateBTOFF() {
        List<Filo> temp = filoRepository.getFiloListNotDeleted();
        for (Filo filo : temp) {
            // Only INITIALIZED records change; records in any other state are left as they are.
            if (filo.getState_connection() == ConnectionState.INITIALIZED) {
                filo.setState_connection(ConnectionState.DISCONNECTED);
                filoRepository.updateFiloConnectionState(filo);
                //TODO pulisci anche su firestore
            }
        }
    }

    public void updateComfortValue(Filo f){
        filoRepository.updateComfortValue(f);

    }

    public JSONObject getJSON() throws JSONException {
        List<Filo> temp = getFiloDeviceByUser();

        JSONObject mainJSON = new JSONObject();
        JSONArray arrayJSON = new JSONArray();
        // Each entry carries name, category, address, coordinates, accuracy, connection state and
        // position time. If a put fails for one device, the error is logged and that device is
        // skipped.
        for (int i = 0; i < temp.size(); i++) {
            JSONObject singoloFilo = new JSONObject();

            try {
                singoloFilo.put("name", temp.get(i).getName());
                singoloFilo.put("category", temp.get(i).getCategory());
                singoloFilo.put("address", temp.get(i).getAddress());
                singoloFilo.put("latitude", temp.get(i).getLatitude());
                singoloFilo.put("longitude", temp.get(i).getLongitude());
                singoloFilo.put("accuracy", temp.get(i).getAccuracy());
                singoloFilo.put("state_connection", temp.get(i).getState_connection());
                singoloFilo.put("lastTimePosition", temp.get(i).getLastTimePosition());
                arrayJSON.put(singoloFilo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The same array is put again on each pass, so the key always points at the full
            // array.
            mainJSON.put("filo", arrayJSON);
        }

        // Makes sure the key exists for an empty list, giving {"filo":[]}.
        if (arrayJSON.length() < 1)
            mainJSON.put("filo", new JSONArray());

        JSONObject data = new JSONObject();
        data.put("data", mainJSON);

        return mainJSON;
    }

    /**
     * Builds the same shape as getJSON for a single record, so the receiver can parse single
     * updates and full lists alike.
     */
    public JSONObject getJSONSingolo(Filo temp) throws JSONException {
        JSONObject mainJSON = new JSONObject();
        JSONArray arrayJSON = new JSONArray();

        JSONObject singoloFilo = new JSONObject();

        try {
            singoloFilo.put("name", temp.getName());
            singoloFilo.put("category", temp.getCategory());
            singoloFilo.put("address", temp.getAddress());
            singoloFilo.put("latitude", temp.getLatitude());
            singoloFilo.put("longitude", temp.getLongitude());
            singoloFilo.put("accuracy", temp.getAccuracy());
            singoloFilo.put("state_connection", temp.getState_connection());
            singoloFilo.put("lastTimePosition", temp.getLastTimePosition());
            arrayJSON.put(singoloFilo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mainJSON.put("filo", arrayJSON);

        JSONObject data = new JSONObject();
        data.put("data", mainJSON);


        return mainJSON;
    }

    public void updateFiloUser(Filo filo) {
        filoRepository.updateFiloUser(filo);
    }

    public void updateFiloDeleted(Filo filo) {
        // Marks the record locally through the store, then sends the deletion to Firebase.
        filoRepository.markAsDeleted(filo);
        FirebaseRepository.getInstance().updateAsDeleted(filo);
    }
}
