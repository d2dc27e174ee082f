/*
 * Full-screen dialog that shows the terms and conditions and then hands off to the privacy dialog.
 * onCreateDialog builds an untitled full-screen window and reads the "user" argument.
 * onViewCreated loads the terms into the WebView, either from the preference URL or from an
 * offline string, and wires two buttons. The back arrow logs a close event and dismisses. Continue
 * logs an event, stores a temporary acceptance and opens the privacy dialog through TermsUtility.
 */
package com.galdera.filo.activity.login.termcondition;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.R;
import com.galdera.filo.activity.login.helper.TermsUtility;
import com.galdera.filo.activity.login.helper.WebViewUtility;
import com.galdera.filo.activity.utility.utils.SettingPreference;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;
import java.util.List;

public class NewTermsConditionDialog extends DialogFragment{

    WebView term_condition_view;
    private Button continue_button, button_continue;
    private AppMetrics metrics;
    /**
     * Only olduser is assigned here: it is true when at least one local device exists.
     */
    private boolean internetConnection, firsttime, olduser;
    private String userId;
    private WebView webView;

    @Nullable
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.app_setup_background));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Bundle args = getArguments();
        // getArguments() must be non-null, or this throws; a missing "user" key leaves userId
        // null.
        userId = args.getString("user",null);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates straight into the container supplied by the dialog.
        return inflater.inflate(R.layout.activity_terms_condition2,container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        metrics = AppMetrics.getInstance(getActivity());
        Repository repository = Repository.getInstance(getActivity());
        List<Filo> lList = repository.getFiloDevice();
        // Assumes getFiloDevice returns a non-null list.
        if(lList.size()>0)
            olduser = true;


        ImageView mCancel_action = (ImageView) view.findViewById(R.id.arrow_back);
        mCancel_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (metrics == null)
                        metrics = AppMetrics.getInstance(getActivity());

                    HashMap<String, String> param = new HashMap<>();
                    // Reported as "old" when the "user" argument was present, and "new" otherwise.
                    param.put("user", userId != null ? "old" : "new");
                    metrics.logComplexEvent(getString(R.string.termscondition_close), param);
                } catch (Exception e){}

                dismiss();
            }
        });

        SettingPreference sp = SettingPreference.getInstance();
        String url = sp.getTermsAndConditionUrl(getActivity());


        button_continue = (Button) view.findViewById(R.id.button_continue);

        webView = (WebView) view.findViewById(R.id.webView);

        // The offline fallback is a string resource, so isFile is false; the touch-to-scroll event
        // uses termscondition_scroll.
        WebViewUtility.setContentInWebView(getActivity(),webView,url,R.string.terms_condition_offline,R.string.termscondition_scroll,false);



        button_continue.setOnClickListener(new View.OnClickListener() {            // if user touch continue click
            public void onClick(View v) {
                try {
                    if (metrics == null)
                        metrics = AppMetrics.getInstance(getActivity());

                    metrics.logSimpleEvent(getString(R.string.termscondition_continue));

                } catch (Exception e){}

                SettingPreference sp = SettingPreference.getInstance();
                // Only a temporary flag is stored here; the permanent per-user acceptance is
                // written later by UserUtility.saveTermsCondition.
                sp.saveAcceptedTermConditionTemp(getActivity());

                goToPrivacyDialog();

            }

        });
    }


    private void goToPrivacyDialog(){
        // Passes this dialog along so that TermsUtility can act on it when showing the privacy
        // step.
        new TermsUtility().showDialogPrivacy((AppCompatActivity)getActivity(), FirebaseAuth.getInstance().getUid(),this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

}
