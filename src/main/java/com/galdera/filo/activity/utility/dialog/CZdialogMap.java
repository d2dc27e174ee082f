/*
 * Shows a dialog anchored at the bottom of the screen about a device alert. Normally it holds a
 * map with the device's last location, address and times; if the stored device is back in the
 * INITIALIZED state, it shows a short in-range message instead. onCreateDialog reads the FILO and
 * NOTIFICATION arguments, looks up the stored device, and sets the wrong_notification flag and the
 * window height. onCreateView and onViewCreated, which the fragment lifecycle runs afterwards,
 * pick the layout and fill it from that state. The map comes from a child SupportMapFragment,
 * whose async callback hands it to MapHelper.
 */
package com.galdera.filo.activity.utility.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdera.filo.R;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.helper.MapHelper;
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

public class CZdialogMap extends DialogFragment implements OnMapReadyCallback {
    private Bundle savedInstanceState;
    GoogleMap mMap;
    Dialog dialog;
    /**
     * The stored copy of the device, fetched by address; only its connection state is consulted.
     */
    Filo filo_realstate;
    /**
     * The device passed in the arguments; it is null when setup in onCreateDialog throws a
     * NullPointerException.
     */
    Filo filo;

    /**
     * True selects the soft explanation text; it is also true when the argument is absent or setup
     * fails.
     */
    boolean soft;
    /**
     * True when the stored device is INITIALIZED, which selects the short layout and a window one
     * third of the frame's height.
     */
    boolean wrong_notification=false;

    @Nullable
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        try {
            soft = getArguments().getBoolean("NOTIFICATION", true);
            filo= getArguments().getParcelable("FILO");

            filo_realstate = Repository.getInstance(getActivity()).getFilo(filo.getAddress());

            // A device that is INITIALIZED again means the alert no longer applies, so the short
            // reassurance layout is used instead of the map.
            if(filo_realstate.getState_connection()==ConnectionState.INITIALIZED){
                wrong_notification=true;
            }
        } catch (NullPointerException nullexception){
            soft=true;
            filo=null;
        }

        RelativeLayout rl = new RelativeLayout(getActivity());
        Rect rectgle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int yPixels = metrics.heightPixels;
        float ydpi = metrics.ydpi;

        // The dialog height is 85% of the visible display frame, so a 2000 px frame gives 1700 px;
        // the short layout uses 33%, which is 660 px.
        int sizeDialogPx = (int) (rectgle.height() * 0.85);


        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                sizeDialogPx);
        rl.setLayoutParams(params);

        dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(rl);



        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.app_setup_background));

        // Placed at the bottom at full width, like a bottom sheet.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        if(!wrong_notification)
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, sizeDialogPx);
        else{
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, (int) (rectgle.height() * 0.33));
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;

        View view;

        if(wrong_notification){
            view= inflater.inflate(R.layout.cz_dont_worry, container, false);

        } else {

            view= inflater.inflate(R.layout.cz_bottom_sheet, container, false);
            FragmentManager fm = getChildFragmentManager();

            // An existing child map fragment is reused, for example after recreation, and a new
            // one is added only when none is found.
            SupportMapFragment supportMapFragment =
                    (SupportMapFragment) fm.findFragmentById(R.id.notification_mapFragmentContainer);
            if (supportMapFragment == null) {
                supportMapFragment= new SupportMapFragment();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.add(R.id.notification_mapFragmentContainer, supportMapFragment, "mapFragment");
                fragmentTransaction.commit();
                // Runs the pending add immediately instead of waiting for the next scheduled pass.
                fm.executePendingTransactions();
            }

            supportMapFragment.getMapAsync(this);
        }


        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both layouts must provide the dismiss icon and the tip text, because both are looked up
        // in either case.
        ImageView dismissNotification = view.findViewById(R.id.cz_notification_dismiss);
        dismissNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        TextView explaining = view.findViewById(R.id.cz_notification_tip);


        if(!wrong_notification) {

            String namecz = "Filo";
            if (filo != null)
                namecz = filo.getName();
            if (soft) {
                explaining.setText(
                        getActivity().getString(R.string.soft_text_comfortdialog, namecz));
            } else {
                explaining.setText(
                        getActivity().getString(R.string.strong_text_comfortdialog, namecz));
            }

            Button cancel = view.findViewById(R.id.cz_dismiss);
            Button disable = view.findViewById(R.id.cz_notification_button_disable);
            TextView cz_name = view.findViewById(R.id.cz_notification_filoname);
            cz_name.setText(namecz);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            disable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("LOG", "devo chiudere la dialog e aprire quella della disattivazione");
                }
            });

            TextView timePress = view.findViewById(R.id.cz_notification_seenpress);
            TextView addressTextView = view.findViewById(R.id.cz_notification_address);
            TextView dateTextView = view.findViewById(R.id.cz_notification_lasttime);
            // MapHelper fills the seen, address and last-time fields from filo, which may be null
            // on this path.
            MapHelper.getInstance(getActivity()).updateInfoLocation(filo, timePress, addressTextView, dateTextView, null);
        } else{
            // filo is non-null here, because wrong_notification is set only after filo was read
            // and its stored record found; a null name falls back to "Filo".
            String cz_name = filo.getName();
            if(filo.getName()==null){ cz_name="Filo";}
            explaining.setText(
                    getActivity().getString(R.string.cz_now_in_range, cz_name));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Hands the ready map and the possibly null device to MapHelper to draw.
        MapHelper.getInstance(getActivity()).uploadMap(mMap, true, filo);


    }
}
