/*
 * Walks the user through naming a tracker device and picking its category during setup. onCreate
 * takes the Filo parcel from the intent, stores it at once with placeholder values, then wires up
 * the views. The category buttons act as a single-choice group, and the name field feeds the same
 * enableButtonContinue check, which writes name, category and user id to the local Repository and
 * uploads the user's device list once Firebase has reported it is ready. Between onStart and
 * onStop the activity is bound to MyService, whose callbacks reach UpdateConnectingHandler and
 * keep the device's connection state current.
 */
package com.galdera.filo.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.R;
import com.galdera.filo.activity.utility.adapter.CategoryDrawable;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.utils.NavigationUtility;
import com.galdera.filo.activity.utility.widget.CircleButton;
import com.galdera.filo.activity.utility.widget.CircleImageWithCorner;
import com.galdera.filo.activity.utility.widget.CustomizeAppBar;
import com.galdera.filo.helper.ConnectionListener;
import com.galdera.filo.library.ManagerBTInterface;
import com.galdera.filo.library.model.FiloBT;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.FirebaseReadyCallback;
import com.galdera.filo.repository.FirebaseRepository;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.MyService;
import com.galdera.filo.service.constantValue.FiloType;
import com.google.firebase.auth.FirebaseAuth;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetupFiloNameCategory extends AppCompatActivity {

    Filo filo;
    Repository repository;
    CustomizeAppBar appbar;

    CircleButton prevButton;
    CircleImageWithCorner choosed_category;

    CircleButton keyButton;
    CircleButton walletButton;
    CircleButton carkeyButton;
    CircleButton bagButton;
    CircleButton backpackButton;
    CircleButton laptopButton;
    CircleButton carButton;
    CircleButton otherButton;

    private EditText edit_filoname;
    private TextView tip;
    Button continue_button;

    /**
     * Drawable resource of the category shown in the preview; onCreate sets it to the "other"
     * drawable before anything reads it.
     */
    int category_drawable= -1;
    /**
     * -1 means no category chosen; while it stays -1 the Continue button is kept disabled, even
     * though the preview first shows the "other" image.
     */
    private int category_code;
    /**
     * Latest text of the name field, null until the first edit.
     */
    private String name;

    private WeakReference<SetupFiloNameCategory> mActivityRef;

    private ManagerBTInterface managerBTImpl;
    /**
     * On connect, the binder is wrapped as ManagerBTInterface and one ConnectionListener is
     * registered for both connection and write callbacks; on disconnect both registrations are
     * removed and the reference is cleared.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            managerBTImpl = ManagerBTInterface.Stub.asInterface(service);
            try {
                managerBTImpl.registerCallback(connectionListener);
                managerBTImpl.registerWriteCallback(connectionListener);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("FILOMNG unregister", "pre");

            try {
                managerBTImpl.unregisterCallback(connectionListener);
                managerBTImpl.unregisterWriteCallback(connectionListener);
                Log.i("FILOMNG unregister", "post");
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            managerBTImpl = null;
        }
    };
    private FirebaseRepository fbRep;
    /**
     * Set only by the writeReady callback; until then enableButtonContinue saves locally but skips
     * the Firebase upload.
     */
    private boolean firebaseReady = false;
    private AppMetrics metrics;
    /**
     * Field initializers run in declaration order, so the handler must exist before
     * connectionListener below is built from it.
     */
    public Handler mUpdateConnectingHandler = new UpdateConnectingHandler(this);
    private ConnectionListener connectionListener = new ConnectionListener(mUpdateConnectingHandler);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup_filo_name_category);

        repository = Repository.getInstance(SetupFiloNameCategory.this);
        fbRep = FirebaseRepository.getInstance();
        fbRep.instantiateFirebaseAuth();
        // The listener is set statically on FirebaseRepository; a failed auth shows a toast only
        // when Log.enable is on.
        FirebaseRepository.setListener(new FirebaseReadyCallback() {
            @Override
            public void writeReady() {
                firebaseReady = true;
            }

            @Override
            public void failedAuth() {
                if(Log.enable) {
                    Toast.makeText(SetupFiloNameCategory.this, "failed", Toast.LENGTH_LONG).show();
                }
            }
        });
        Intent intent = getIntent();
        // Expects the launching intent to carry extras; a missing bundle makes getExtras() return
        // null and this line throw.
        filo = intent.getExtras().getParcelable("FILO");
        // Placeholder name "Filo", category 9 and the current time are stored right away, so the
        // device is saved before the user picks anything.
        if(filo !=null) {
            filo.setName("Filo");
            filo.setCategory(9);
            filo.setActivateTime(System.currentTimeMillis());
            filo.setLastTimePosition(System.currentTimeMillis());
            repository.updateNameCategory(filo);
        }

        appbar=new CustomizeAppBar(this,getString(R.string.setting_title));

        choosed_category = (CircleImageWithCorner) findViewById(R.id.choosed_category);
        keyButton = (CircleButton) findViewById(R.id.choose_category_key_button);
        walletButton = (CircleButton) findViewById(R.id.choose_category_wallet_button);
        carkeyButton = (CircleButton) findViewById(R.id.choose_category_carkey_button);
        bagButton = (CircleButton) findViewById(R.id.choose_category_bag_button);
        backpackButton = (CircleButton) findViewById(R.id.choose_category_backpack_button);
        laptopButton = (CircleButton) findViewById(R.id.choose_category_laptop_button);
        carButton = (CircleButton) findViewById(R.id.choose_category_car_button);
        otherButton = (CircleButton) findViewById(R.id.choose_category_other_button);
        edit_filoname=(EditText)findViewById(R.id.filo_name_edit);
        edit_filoname.setHint(getString(R.string.hint_edit_namecategory, getString(R.string.device_name)));
        tip = (TextView)findViewById(R.id.setting_tip);
        String tip_string = getString(R.string.setting_tip, getString(R.string.device_name));
        // The tip names the generic device, replaced by "Filo Tag" when the device type is
        // FILOTAG.
        String type = filo.getType();
        if(type.equals(FiloType.FILOTAG)){
            tip_string = getString(R.string.setting_tip, "Filo Tag");
        }
        tip.setText(tip_string);

        continue_button = (Button)findViewById(R.id.setup_name_category_button_continue) ;
        // Starts with no category chosen, while otherButton counts as the previously active button
        // so the first click has one to deactivate.
        category_code = -1;
        category_drawable = R.drawable.other;

        choosed_category.setColor(this,R.color.white, R.color.green_corner,R.color.green_corner,category_drawable);
        prevButton = otherButton;

        CircleButton buttons[] = { carkeyButton, walletButton,bagButton,keyButton, backpackButton, laptopButton, carButton, otherButton};
        // Each click activates the tapped button, sets category_code through
        // getCategoryDrawableById, redraws the preview and deactivates the previous button unless
        // it is the same one; e.g. tapping wallet after other activates wallet, deactivates other
        // and makes wallet prevButton.
        for (final CircleButton button:buttons){
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    button.setActivated(true);
                    category_drawable = getCategoryDrawableById(button.getId());
                    choosed_category.setColor(SetupFiloNameCategory.this,R.color.white,R.color.green_corner,R.color.green_corner,category_drawable);
                    if(!prevButton.equals(button))
                        prevButton.setActivated(false);
                    prevButton = button;
                    enableButtonContinue();
                }
            });
        }

        edit_filoname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The name is captured here, before afterTextChanged calls enableButtonContinue,
                // so that check sees the current text.
                name = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableButtonContinue();
                Map<String, String> metricsData = new HashMap<>();
                metricsData.put("MAC_ADDRESS", filo.getAddress());
                metricsData.put("NAME", s+"");
                // Every edit logs an event carrying the whole current text, not only the last
                // change.
                metrics.logComplexEvent(getString(R.string.wizsetnamecatupdatename), metricsData);
            }
        });

        continue_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                NavigationUtility navigator = new NavigationUtility();
                // By now enableButtonContinue has already written the chosen name and category
                // into filo, and the metrics below read them back from it.
                navigator.setupNameCategory(SetupFiloNameCategory.this, filo);

                Map<String, String> metricsData = new HashMap<>();
                metricsData.put("MAC_ADDRESS", filo.getAddress());
                metricsData.put("NAME", filo.getName());
                metricsData.put("CATEGORY", CategoryDrawable.code2category(filo.getCategory()));
                metrics.logComplexEvent(getString(R.string.wizsetnamecatcomplete), metricsData);
            }
        });
        // Assigned after the listeners are set up; they only fire on user input after onCreate
        // returns, so metrics is never null inside them.
        metrics = AppMetrics.getInstance(this);
        metrics.startTimedEvent(getString(R.string.wizsetnamecatviewtime), "SetupFiloNameCategory");
    }

    /**
     * Called after every text change and category click. With a non-empty name and a chosen
     * category it writes them to filo and the repository, uploads the user's list if Firebase is
     * ready, and enables Continue; e.g. name "Keys" with category still -1 writes nothing and
     * keeps Continue disabled.
     */
    private void enableButtonContinue(){
        if(name!=null && name.length()>0 && category_code!=-1){
            filo.setName(name);
            filo.setCategory(category_code);
            // Needs a signed-in Firebase user; a null current user throws here.
            filo.setUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());
            filo.setDeleted(0);
            repository.updateNameCategory(filo);
            List<Filo> list = repository.getFiloDeviceByUser();
            Log.i("FILO_LIST", list.toString());
            if(firebaseReady) {
                    saveFiloList(list);
            }
            continue_button.setEnabled(true);
        }else{
            continue_button.setEnabled(false);
        }
    }

    /**
     * True once an upload has been issued; onBackPressed uploads only if it is still false.
     */
    boolean listSaved = false;
    private void saveFiloList(List<Filo> list) {
        // Nothing is uploaded and listSaved stays false when fbRep has no user.
        if(fbRep.getUser() != null) {
            fbRep.updateFiloList(list);
            listSaved = true;
        }
    }

    /**
     * Sets category_code as a side effect before working out the drawable, then logs the category
     * change and returns the drawable.
     */
    private int getCategoryDrawableById(int id){

        category_code = CategoryDrawable.idButton2category(id);
        category_drawable = CategoryDrawable.category2drawable(category_code);
        Map<String, String> metricsData = new HashMap<>();
        metricsData.put("MAC_ADDRESS", filo.getAddress());
        metricsData.put("CATEGORY", CategoryDrawable.code2category(category_code));
        metrics.logComplexEvent(getString(R.string.wizsetnamecatupdatecat), metricsData);
        return category_drawable;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                metrics.logSimpleEvent(getString(R.string.wizsetnamecatclose));
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Leaving goes through setupNameCategoryBack; if nothing was uploaded yet, the full list
        // from getFiloDevice() is sent instead of the per-user list used elsewhere.
        super.onBackPressed();
        NavigationUtility navigator = new NavigationUtility();
        navigator.setupNameCategoryBack(this);
        if(!listSaved){
            saveFiloList(repository.getFiloDevice());
        }
    }

    /**
     * Holds the activity weakly; each message's bundle carries an EVENT_WRITE flag and the FiloBT
     * it concerns.
     */
    private class UpdateConnectingHandler extends Handler {

        private WeakReference<SetupFiloNameCategory> mActivityRef;

        public UpdateConnectingHandler(SetupFiloNameCategory activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            SetupFiloNameCategory activity = mActivityRef.get();

            boolean event_write  = msg.getData().getBoolean("EVENT_WRITE");
            final FiloBT filoBT = msg.getData().getParcelable("FILO");

            // keep the connection state of the device being configured in sync
            if(filoBT.getAddress().equals(filo.getAddress())) {
                // Write events are ignored; only connection-state messages for this device's
                // address update filo.
                if (!event_write) {
                    filo.setState_connection(filoBT.getState_connection());
                }
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors onStart: removes the auth listener, ends the timed view event and unbinds from
        // MyService, so bind and unbind stay paired. Unbinding calls no onServiceDisconnected, so
        // the callbacks are handed back first; onStart registers them again.
        fbRep.removeAuthListener();
        if(metrics!=null){
            metrics.endTimedEvent(getString(R.string.wizsetnamecatviewtime));
        }
        if (managerBTImpl != null)
            mServiceConnection.onServiceDisconnected(null);
        unbindService(mServiceConnection);
    }


    @Override
    public void onStart() {
        super.onStart();
        fbRep.addAuthListener();
        Intent i = new Intent(this, MyService.class);
        bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
}
