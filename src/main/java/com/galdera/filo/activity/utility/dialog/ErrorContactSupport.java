/*
 * Full-screen pairing-failure dialog that offers to contact support. Its host is one of two
 * activities, chosen by the FILOTAG argument: ConnectFiloTagActivity when true, ConnectFilo
 * otherwise. The flag is read in onCreateDialog and then picks the cast, the text and the support
 * mode used in onViewCreated and the click handlers. While shown, the host's error_isVisible is
 * set true. Closing cancels the host's not-found timer, restarts connecting, clears the flag and
 * shows the back action bar. The support button opens the support form, cancels the timer and
 * clears the flag, but does not restart connecting.
 */
package com.galdera.filo.activity.utility.dialog;

import android.app.Activity;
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

import com.galdera.filo.AppMetrics;
import com.galdera.filo.R;
import com.galdera.filo.activity.ConnectFilo;
import com.galdera.filo.activity.ConnectFiloTagActivity;
import com.galdera.filo.activity.utility.ManageUserContact;

public class ErrorContactSupport extends DialogFragment {

    private AppMetrics metrics;
    /**
     * Chooses between the tag host and the standard host, and between their texts and support
     * modes.
     */
    private boolean filotag;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments getArguments() returns null, and the catch turns that into false, the
        // same as a missing key.
        try{
            filotag = this.getArguments().getBoolean("FILOTAG",false);
        }catch (NullPointerException e) {
            filotag = false;
        }
        RelativeLayout layout = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        Dialog  builder = new Dialog (getActivity());
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(layout);
        builder.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.app_setup_background));
        builder.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return builder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_support_pairing, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be ConnectFiloTagActivity when filotag is true and ConnectFilo otherwise;
        // the casts below throw ClassCastException for any other host.
        final Activity hostActivity = getActivity();

        TextView support = (TextView) view.findViewById(R.id.title_connect_filo_error);
        TextView support2 = (TextView) view.findViewById(R.id.failure_tip11);
        String text_title,text_tip;
        // The title and tip format strings take the product name: the literal "Filo Tag" for tags,
        // the device_name string otherwise.
        if (filotag){
            ((ConnectFiloTagActivity) hostActivity).error_isVisible = true;
            text_title = hostActivity.getString(R.string.connect_filo_title_support_error,"Filo Tag");
            text_tip = hostActivity.getString(R.string.pairing_support_tip2,"Filo Tag");
        }else{
            ((ConnectFilo) hostActivity).error_isVisible = true;
            text_title = hostActivity.getString(R.string.connect_filo_title_support_error,getString(R.string.device_name));
            text_tip = hostActivity.getString(R.string.pairing_support_tip2,getString(R.string.device_name));
        }
        support.setText(text_title);
        support2.setText(text_tip);

        // Fetched after the views are set up, before the listeners that log events are attached.
        metrics=AppMetrics.getInstance(getActivity());

        Button btn_call_support = (Button) view.findViewById(R.id.button_contact_support);

        ImageView close_dialog = (ImageView) view.findViewById(R.id.close_dialog);

        close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In both branches the not-found timer is cancelled and a new connect started
                // before dismissing. Only then is the error flag cleared and the back bar shown
                // again.
                if (filotag){
                    ConnectFiloTagActivity connectFiloTag = (ConnectFiloTagActivity) hostActivity;
                    connectFiloTag.cancelTimerNotFound();
                    connectFiloTag.restartConnect();
                    ErrorContactSupport.this.dismiss();
                    connectFiloTag.error_isVisible = false;
                    connectFiloTag.showBackActionBar();
                }else {
                    ConnectFilo connectFilo = (ConnectFilo) hostActivity;
                    connectFilo.cancelTimerNotFound();
                    connectFilo.restartConnect();
                    ErrorContactSupport.this.dismiss();
                    connectFilo.error_isVisible = false;
                    connectFilo.showBackActionBar();
                }
                // Logged the same way for both host types.
                metrics.logSimpleEvent(getString(R.string.errorcontactsupportabort));

            }
        });

        btn_call_support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "pairing" unless the dialog is for a tag, in which case the form opens with
                // "filotag_pairing".
                String support_mode = "pairing";//basic case

                if(filotag)
                    support_mode="filotag_pairing";
                // The form is opened before the host is touched, so it opens even if the host
                // update below fails.
                new ManageUserContact().callSupportForm(getActivity(),support_mode);
                // Any exception from the casts or host calls is swallowed, so the retry event
                // below is still logged. Unlike closing, this path neither restarts connecting nor
                // dismisses the dialog.
                try {
                    if (filotag){
                    ConnectFiloTagActivity connectFiloTag = (ConnectFiloTagActivity) hostActivity;
                    connectFiloTag.cancelTimerNotFound();
                    connectFiloTag.error_isVisible = false;
                }else{
                    ConnectFilo connectfilo = (ConnectFilo) hostActivity;
                    connectfilo.cancelTimerNotFound();
                    connectfilo.error_isVisible = false;
                }} catch (Exception e) {
                }
                metrics.logSimpleEvent(getString(R.string.errorcontactsupportretry));


            }
        });

    }

    @Override
    public void onResume(){
        super.onResume();
    }

}
