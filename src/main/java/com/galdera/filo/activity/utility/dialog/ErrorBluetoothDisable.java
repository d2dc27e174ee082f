/*
 * Full-screen dialog telling the user Bluetooth is off. It offers a close icon that only
 * dismisses, and a button that turns Bluetooth on through FiloManager, starts MyService with the
 * START action, then dismisses. onCreateDialog sets up a bare, titleless window filling the
 * screen, and onViewCreated fills in the text and wires both controls.
 */
package com.galdera.filo.activity.utility.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdera.filo.R;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.library.ble.FiloManager;
import com.galdera.filo.service.MyService;

public class ErrorBluetoothDisable  extends DialogFragment {

    public static int REQUEST_ENABLE_BT = 1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout layout = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        Dialog  builder = new Dialog (getActivity());
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(layout);
        // Background and full-screen size are set on the window after the content view, so the
        // dialog covers the whole screen.
        builder.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.app_setup_background));
        builder.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return builder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bluetooth_off, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView device_name = (TextView) view.findViewById(R.id.bt_off_attention_tip1);
        // The tip is a format string that takes the device name as its argument.
        device_name.setText(getString(R.string.bt_off_attention_tip1,getString(R.string.device_name)));

        ImageView close_dialog = (ImageView) view.findViewById(R.id.dialog_control_close);

        close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("HO PREMUTO","CLOSE");
                ErrorBluetoothDisable.this.dismiss();
            }
        });

        Button mEnableBT = (Button) view.findViewById(R.id.enable_bt_dialog_button);

        mEnableBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FiloManager gets the fragment's context on every click before turnOn is called.
                FiloManager.INSTANCE.setInstance(getContext());
                // Bluetooth is turned on first, then the service is started with the START action,
                // and only then is the dialog dismissed.
                FiloManager.INSTANCE.turnOn();
                Intent intent = new Intent(getActivity(), MyService.class);
                intent.setAction(ServiceAction.START);
                getActivity().startService(intent);
                ErrorBluetoothDisable.this.dismiss();
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
    }
}
