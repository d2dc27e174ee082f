/*
 * Shows the terms and conditions page in a WebView. onCreate reads the caller and list size from
 * the intent, loads the URL stored in SettingPreference through WebViewUtility, and reads whether
 * the terms were already accepted. Accepting stores the flag, logs a metric and hands off to
 * NavigationUtility.
 */
package com.galdera.filo.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.FiloConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.login.helper.WebViewUtility;
import com.galdera.filo.activity.utility.utils.NavigationUtility;
import com.galdera.filo.activity.utility.utils.SettingPreference;
import com.galdera.filo.activity.utility.widget.CustomizeAppBar;
import com.galdera.filo.repository.FirebaseRepository;

import java.util.HashMap;
import java.util.Map;

public class TermsConditionActivity extends AppCompatActivity {

    public static String TAG="FIREBASE";

    private CustomizeAppBar appbar;

    private WebView webView;
    private Button continue_button;
    private boolean terms_accepted;
    private boolean internetConnection = false;
    private String parent_activity;
    private int filosize;

    private FirebaseRepository fbRep;
    private AppMetrics metrics;

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        FiloConfiguration.checkFontAndZoomSettings(this);

        setContentView(R.layout.activity_terms_condition);
        parent_activity=getIntent().getStringExtra("PARENT_ACTIVITY");
        // Defaults to 0 when the caller passes no LIST_SIZE extra.
        filosize=getIntent().getIntExtra("LIST_SIZE", 0);


        appbar=new CustomizeAppBar(this,getString(R.string.terms_condition_title));

        // The page address comes from SettingPreference rather than being fixed in this class.
        String termscondition_url = SettingPreference.getInstance().getTermsAndConditionUrl(TermsConditionActivity.this);
        webView = (WebView) findViewById(R.id.webView);

        WebViewUtility.setContentInWebView(TermsConditionActivity.this, webView,
                termscondition_url,R.string.terms_condition_offline,R.string.termscondition_scroll,false);

        terms_accepted = getTermsAccepted();

        fbRep = FirebaseRepository.getInstance();
        continue_button = (Button) findViewById(R.id.button_continue);
        continue_button.setVisibility(View.VISIBLE);
        continue_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDataAccepted();
            }
        });
    }

    private void changeActivity() {
        NavigationUtility utility = new NavigationUtility();
        utility.termsConditionAccepted(TermsConditionActivity.this);
    }

    //save that the user accepted terms and conditions
    private void saveDataAccepted(){
        // The credential is saved only when a repository and its user both exist; the local
        // acceptance flag is written either way.
        if(fbRep!=null && fbRep.getUser()!=null) {
            fbRep.saveCredential(this);
        }
        SettingPreference.getInstance().saveAcceptedTermCondition(this);
        Map<String,String> metricsData = new HashMap<String, String>();
        // The event records the acceptance time in milliseconds together with the terms URL.
        metricsData.put("data",System.currentTimeMillis()+"");
        metricsData.put("url_link",getString(R.string.url_termscond));
        // Metrics are created lazily here, since onCreate never sets them.
        if(metrics==null)
            metrics = AppMetrics.getInstance(this);
        metrics.logComplexEvent(getString(R.string.wizagreeaccept), metricsData);

        // Navigation happens only after the flag is stored and the event logged.
        changeActivity();
    }

    //check from the SharedPreferences if the user has accepted the terms and the conditions
    private boolean getTermsAccepted(){
        return SettingPreference.getInstance().getAcceptedTermCondition(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back runs first; the close event is logged afterwards, and a
                // NullPointerException while logging is swallowed so the exit still goes ahead.
                onBackPressed();
                try{
                    if(metrics==null)
                        metrics = AppMetrics.getInstance(this);
                    metrics.logSimpleEvent(getString(R.string.wizagreeclose));
                }catch (NullPointerException e){}
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish() after super.onBackPressed() makes sure this screen ends.
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
