/*
 * Shows a full-screen error after pairing fails, with a layout and host activity class chosen by
 * the FILOTAG argument. Only the default variant fills its tip texts with the device name; the
 * Filo Tag layout keeps its own text. Close behaves as in the not-found dialog: it cancels the
 * host timer, restarts connection, dismisses and clears error_isVisible. Retry differs by variant.
 * The tag variant opens a support form and leaves the dialog open, while the default variant
 * restarts the scan, dismisses and rearms a 30-second timer.
 */
package com.galdera.filo.activity.utility.dialog;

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
import com.galdera.filo.activity.utility.ManageUserContact;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.service.MyService;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class ErrorPairing extends DialogFragment {

    private AppMetrics metrics;
    private boolean filotag;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            // A missing arguments bundle ends in the catch below, which selects the default
            // variant.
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
        // filotag is already set here because onCreateDialog runs before onCreateView, so the
        // variant chooses which layout is inflated.
        if (filotag)
            return inflater.inflate(R.layout.pairing_filotag_failure, container);
        else
        return inflater.inflate(R.layout.pairing_failure, container);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Activity hostActivity = getActivity();

        TextView title = (TextView) view.findViewById(R.id.title_connect_filo_error);
        TextView texttip0;
        TextView texttip21;
        // The tag branch only raises the host flag. Its layout's tips are not filled with a device
        // name.
        if (filotag) {
            ((ConnectFiloTagActivity) hostActivity).error_isVisible = true;
        } else {
            ((ConnectFilo) hostActivity).error_isVisible = true;
            // Both tips take the device_name resource as their argument.
            String tip00 = hostActivity.getString(R.string.pairing_failure_tip0, hostActivity.getString(R.string.device_name));
            String tip21 = hostActivity.getString(R.string.failure_tip21, hostActivity.getString(R.string.device_name));
            texttip0 = (TextView) view.findViewById(R.id.pairingfailure_tip);
            texttip0.setText(tip00);
            texttip21 = (TextView) view.findViewById(R.id.failure_tip21);
            texttip21.setText(tip21);
        }

        metrics = AppMetrics.getInstance(getActivity());

        ImageView close_dialog = (ImageView) view.findViewById(R.id.close_dialog);
        close_dialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Same order as in the not-found dialog: cancel the timer, restart connection,
                // dismiss, then clear the flag and show the back action bar.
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
                    // Logged only for the default variant; closing the Filo Tag variant records no
                    // event.
                    metrics.logSimpleEvent(getString(R.string.errorpairingfailedabort));
                }
            }
        });
        Button connectAgainButton = (Button) view.findViewById(R.id.button_retry);
        connectAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (filotag) {
                        // Opens the support form with the filotag_pairing topic and cancels the
                        // timer, but does not dismiss, so the dialog stays up behind the form.
                        new ManageUserContact().callSupportForm(getActivity(), "filotag_pairing");
                        ((ConnectFiloTagActivity) hostActivity).cancelTimerNotFound();
                        ((ConnectFiloTagActivity) hostActivity).error_isVisible =false;
                    } else {
                        // Restarts a plain scan, then replaces the host's not-found timer with a
                        // new 30000 ms one.
                        Intent service = new Intent(getActivity(), MyService.class);
                        service.setAction(ServiceAction.SCAN);
                        getActivity().startService(service);
                        dismiss();
                        ((ConnectFilo) hostActivity).cancelTimerNotFound();
                        ((ConnectFilo) hostActivity).filoNotFoundTimer(30000);
                        ((ConnectFilo) hostActivity).error_isVisible =false;
                    }
                } catch (Exception ex) {
                }
                // Runs for both variants, even when a host call above threw, because the catch
                // swallows the exception.
                metrics.logSimpleEvent(getString(R.string.errorpairingfailedretry));
            }
        });
    }

    @Override
    public void onResume() {

        super.onResume();
    }
}
