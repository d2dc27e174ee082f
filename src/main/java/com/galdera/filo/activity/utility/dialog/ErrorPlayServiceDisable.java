/*
 * Shows a full-screen notice that Google Play services are unavailable, with the device name
 * filled into the tip text. One button dismisses the notice. The other asks
 * CheckGooglePlayServiceOn to start the Play services download and then dismisses.
 */
package com.galdera.filo.activity.utility.dialog;

import android.app.Dialog;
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
import com.galdera.filo.activity.utility.utils.CheckGooglePlayServiceOn;
import com.galdera.filo.activity.utility.utils.Log;

public class ErrorPlayServiceDisable extends DialogFragment{


    /**
     * Builds a title-less, full-screen dialog with the setup background drawable. The empty
     * RelativeLayout is replaced by the inflated layout once the view is created.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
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
        return inflater.inflate(R.layout.playservices_off, container);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView playservices_dialog_tip=(TextView) view.findViewById(R.id.google_services_error_tip);
        // The device name is the only argument to the tip string.
        playservices_dialog_tip.setText(getString(R.string.google_services_error_tip,getString(R.string.device_name)));

        ImageView close_dialog = (ImageView) view.findViewById(R.id.dialog_control_close);
        close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("HO PREMUTO", "CLOSE");
                dismiss();
            }
        });

        final Button enablePlayServices = (Button) view.findViewById(R.id.enable_playservices_dialog_button);
        enablePlayServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed right after the helper call returns, without waiting to
                // see whether the download succeeds.
                CheckGooglePlayServiceOn.downloadGooglePlayServices(getActivity());
                dismiss();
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
