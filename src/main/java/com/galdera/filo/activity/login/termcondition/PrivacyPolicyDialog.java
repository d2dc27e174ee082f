/*
 * Full-screen dialog that shows the privacy policy. It runs in one of two modes, decided by
 * whether the "user" argument is present. With the argument, it is an update prompt: it has its
 * own title and button text, has no back arrow, and saves acceptance for the current uid and syncs
 * it with Firebase. Without the argument, it is part of first-time setup and stores only a
 * temporary acceptance. After continue, it either opens the newsletter subscription dialog or asks
 * ManageUserContact whether a newsletter prompt is due, then dismisses.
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
import android.widget.TextView;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.ProjectConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.login.helper.TermsUtility;
import com.galdera.filo.activity.login.helper.UserUtility;
import com.galdera.filo.activity.login.helper.WebViewUtility;
import com.galdera.filo.activity.utility.ManageUserContact;
import com.galdera.filo.activity.utility.utils.SettingPreference;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;
import java.util.List;

public class PrivacyPolicyDialog extends DialogFragment {

    WebView term_condition_view;
    private Button   button_continue;
    private AppMetrics metrics;
    private boolean internetConnection, firsttime, olduser;
    /**
     * Non-null means update mode; its text content is never read, only whether it is null.
     */
    String userId;
    private WebView webView;
    private TextView title;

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
        // getArguments() must be non-null, or this throws.
        userId = args.getString("user",null);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.privacypolicy,container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        metrics = AppMetrics.getInstance(getActivity());
        Repository repository = Repository.getInstance(getActivity());
        List<Filo> lList = repository.getFiloDevice();
        // Assumes getFiloDevice returns a non-null list; olduser becomes true with one or more
        // local devices.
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
                    // Same mapping as the terms dialog: a present argument is reported as "old".
                    param.put("user", userId == null ? "new" : "old");
                    metrics.logComplexEvent(getString(R.string.privacy_close), param);
                } catch (Exception e){}

                dismiss();
            }
        });

        title = (TextView) view.findViewById(R.id.title_privacy_policy);
        button_continue = (Button) view.findViewById(R.id.button_continue);

        SettingPreference sp = SettingPreference.getInstance();
        String url = sp.getPrivacyUrl(getActivity());

        webView = (WebView) view.findViewById(R.id.webView);
        // Only the exact value "it" selects the Italian raw file; anything else falls back to
        // English.
        int content = getString(R.string.app_language).equals("it")?R.raw.privacypolicy_it:R.raw.privacypolicy_en;
        // Reuses the scroll metric key wizagreescroll, the same key PrivacyActivity uses.
        WebViewUtility.setContentInWebView(getActivity(),webView,url,content, R.string.wizagreescroll,true);

        if(userId!=null){
            title.setText(getString(R.string.privacy_policy_update_title));
            button_continue.setText(getString(R.string.privacy_agree_update));
            // INVISIBLE rather than GONE keeps the arrow's space in the layout while stopping it
            // being tapped.
            mCancel_action.setVisibility(View.INVISIBLE);
        }

        button_continue.setOnClickListener(new View.OnClickListener() {            // if user touch continue click
            public void onClick(View v) {

                if(metrics == null)
                    metrics = AppMetrics.getInstance(getActivity());

                if(userId!=null) {
                    SettingPreference settingPreference = SettingPreference.getInstance();
                    // The per-uid flag is written right away. sincPrivacyPolicy then either
                    // records it again or, if Firebase lacks the record, saves remotely, logs an
                    // event and clears the temporary flag.
                    settingPreference.savePrivacyPolicyAccepted(getActivity(), FirebaseAuth.getInstance().getUid());
                    UserUtility utils = new UserUtility(getActivity());
                    utils.sincPrivacyPolicy();
                } else
                    SettingPreference.getInstance().saveAcceptedPrivacyTemp(getActivity());

                    HashMap<String,String> param = new HashMap<>();
                    param.put("user",userId!=null?"old":"new");
                    metrics.logComplexEvent(getString(R.string.privacy_continue),param);
                // A build-time switch chooses between opening the subscription dialog now and
                // letting ManageUserContact decide.
                if(ProjectConfiguration.haveNewsletter)
                    goToNewsletter();
                else {
                    ManageUserContact manageUserContact = new ManageUserContact();
                    manageUserContact.haveToShowNewsLetter((AppCompatActivity) getActivity(),FirebaseAuth.getInstance().getUid());
                    // This dialog is dismissed here only on the branch without a newsletter; on
                    // the newsletter branch, it is passed to TermsUtility.
                    dismiss();
                }
            }

        });
    }


    private void goToNewsletter(){
        // Passes this dialog so that TermsUtility can act on it when showing the subscription
        // step.
        new TermsUtility().createSubscribeDialog((AppCompatActivity)getActivity(), FirebaseAuth.getInstance().getUid(),this);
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
