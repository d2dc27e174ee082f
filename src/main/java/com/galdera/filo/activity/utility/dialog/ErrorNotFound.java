/*
 * Shows a full-screen error when the device cannot be found during connection, in one of two
 * variants chosen by the FILOTAG argument. The variant decides which host activity class the
 * fragment casts to and which strings fill the four text views. While the dialog is up, the BLE
 * scan is unregistered and the host's error_isVisible flag is set. Closing cancels the host's
 * not-found timer, restarts connection, dismisses the dialog and clears the flag. Retrying starts
 * a new scan in MyService and rearms a 30-second not-found timer. Both actions log a metrics
 * event.
 */
package com.galdera.filo.activity.utility.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import com.galdera.filo.AppMetrics;
import com.galdera.filo.R;
import com.galdera.filo.activity.ConnectFilo;
import com.galdera.filo.activity.ConnectFiloTagActivity;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.library.ble.FiloManager;
import com.galdera.filo.service.MyService;

public class ErrorNotFound extends DialogFragment {

    /**
     * Analytics helper obtained in onViewCreated and used by both button handlers to log which
     * choice the user made.
     */
    private AppMetrics metrics;
    /**
     * True for the Filo Tag variant. It is set in onCreateDialog, which the support DialogFragment
     * calls before onCreateView and onViewCreated, so later code can rely on it.
     */
    private boolean filotag;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            // A fragment shown without an arguments bundle makes getArguments() return null. The
            // resulting NullPointerException is caught and the default variant is used.
            filotag = getArguments().getBoolean("FILOTAG", false);
        } catch (NullPointerException e) {
            filotag = false;
        }
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(relativeLayout);
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.app_setup_background));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.filo_not_found, container);
    }


    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host activity must be a ConnectFilo or a ConnectFiloTagActivity, otherwise the casts below fail
        final Activity hostActivity = getActivity();
        final FiloManager filoManager = FiloManager.INSTANCE;
        // Stops the BLE scan held by FiloManager while the error is displayed. The retry button
        // starts scanning again through MyService.
        filoManager.getScanBleDevice().unregister();

        final TextView title = (TextView) view.findViewById(R.id.title_connect_filo_error);
        final TextView failureTip = (TextView) view.findViewById(R.id.filonotfoundfailure_tip);
        final TextView tip11 = (TextView) view.findViewById(R.id.notfound_tip11);
        final TextView tip12 = (TextView) view.findViewById(R.id.notfound_tip12);
        final String title_string;
        final String failureTipString;
        final String tip11_string;
        final String tip12_string;

        // The cast must match the host activity's real class. For example, FILOTAG true with a
        // ConnectFilo host throws ClassCastException here, before any view is filled in.
        if (filotag) {
            ((ConnectFiloTagActivity) hostActivity).error_isVisible =true;
            // The tag variant puts the literal name Filo Tag into the strings, while the other
            // branch uses the device_name resource. The fourth tip in the tag variant takes no
            // argument.
            title_string = hostActivity.getString(R.string.connect_filo_title_support_error,"Filo Tag");
            failureTipString = hostActivity.getString(R.string.filonotfound_failure_tip,"Filo Tag");
            tip11_string = hostActivity.getString(R.string.notfound_tip11, "Filo Tag");
            tip12_string = hostActivity.getString(R.string.failure_tip2_filotag);
        }else {
            ((ConnectFilo) hostActivity).error_isVisible =true;
            title_string = hostActivity.getString(R.string.connect_filo_title_support_error,getString(R.string.device_name));
            failureTipString = hostActivity.getString(R.string.filonotfound_failure_tip,getString(R.string.device_name));
            tip11_string = hostActivity.getString(R.string.notfound_tip11, getString(R.string.device_name));
            tip12_string = hostActivity.getString(R.string.notfound_tip12, getString(R.string.device_name));
        }

        title.setText(title_string);
        failureTip.setText(failureTipString);
        tip11.setText(tip11_string);
        tip12.setText(tip12_string);
        Button connectAgainButton = (Button) view.findViewById(R.id.button_retry);


        // Obtained here rather than in a field initializer because it needs the activity, which is
        // attached by this point.
        metrics = AppMetrics.getInstance(getActivity());


        ImageView close_dialog = (ImageView) view.findViewById(R.id.close_dialog);
        close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer is cancelled before restartConnect, and the visibility flag is cleared
                // only after dismiss, so the host never sees the flag false while the dialog is
                // still showing.
                if (filotag) {

                    ((ConnectFiloTagActivity) hostActivity).cancelTimerNotFound();
                    ((ConnectFiloTagActivity) hostActivity).restartConnect();
                    dismiss();
                    ((ConnectFiloTagActivity) hostActivity).error_isVisible =false;
                    ((ConnectFiloTagActivity) hostActivity).showBackActionBar();

                } else {
                    ((ConnectFilo) hostActivity).cancelTimerNotFound();
                    ((ConnectFilo) hostActivity).restartConnect();
                    dismiss();
                    ((ConnectFilo) hostActivity).error_isVisible =false;
                    ((ConnectFilo) hostActivity).showBackActionBar();

                }

                // Logged for both variants after the host has been updated.
                metrics.logSimpleEvent(getString(R.string.errorfilonotfoundabort));
            }
        });
        connectAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Filo Tag variant sends SCAN_FILOTAG with the tag's name from FiloManager as
                // the NAME extra, while the default variant sends a plain SCAN.
                Intent service = new Intent(getActivity(), MyService.class);
                if (filotag) {
                    service.putExtra("NAME", filoManager.getFiloName());
                    service.setAction(ServiceAction.SCAN_FILOTAG);
                }
                else
                    service.setAction(ServiceAction.SCAN);
                getActivity().startService(service);
                dismiss();
                // The old timer is cancelled before a new 30000 ms (30 second) one is armed, so
                // two timers never run at once. Any exception from these host calls is ignored, so
                // the retry event below is still logged.
                try {
                    if (filotag) {
                        ((ConnectFiloTagActivity) hostActivity).cancelTimerNotFound();
                        ((ConnectFiloTagActivity) hostActivity).filoNotFoundTimer(30000);
                        ((ConnectFiloTagActivity) hostActivity).error_isVisible =false;
                    } else {
                        ((ConnectFilo) hostActivity).cancelTimerNotFound();
                        ((ConnectFilo) hostActivity).filoNotFoundTimer(30000);
                        ((ConnectFilo) hostActivity).error_isVisible =false;
                    }
                } catch (Exception ex) {
                }
                metrics.logSimpleEvent(getString(R.string.errorfilonotfoundretry));
            }
        });
    }
    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onResume() {

        super.onResume();
    }
}
