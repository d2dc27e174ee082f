/*
 * Shows the terms and conditions page in a WebView, loading the URL held in SettingPreference and
 * passing WebViewUtility the offline and scroll message strings. onCreate reads the launching
 * intent's extras and the stored acceptance flag. saveDataAccepted records acceptance in order:
 * Firebase credentials (only when a repository and user are present), then the local preference,
 * then a metrics event with timestamp and link, and finally navigation onward. The up button and
 * back press both close the screen, and the up button also logs a close event.
 */
package com.galdera.filo.activity.login.termcondition;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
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

/**
 * The TermCondition activity, that show the Term and Condition of Filo.
 */

public class TermsConditionActivity extends AppCompatActivity {
    public static String TAG = "FIREBASE";
    private CustomizeAppBar appbar;
    private FirebaseRepository fbRep;
    private WebView webView;
    private AppMetrics metrics;
    private String parent_activity;
    private Button continue_button;
    private boolean terms_accepted;
    private boolean internetConnection = false;
    private int filosize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so whatever it adjusts on this activity is in effect when
        // the layout is inflated.
        FiloConfiguration.checkFontAndZoomSettings(this);
        setContentView(R.layout.activity_terms_condition);
        // getStringExtra gives null when the intent carries no PARENT_ACTIVITY extra.
        parent_activity = getIntent().getStringExtra("PARENT_ACTIVITY");
        // Defaults to 0 when the intent has no LIST_SIZE extra.
        filosize = getIntent().getIntExtra("LIST_SIZE", 0);

        appbar = new CustomizeAppBar(this, getString(R.string.terms_condition_title));

        String url = SettingPreference.getInstance().getTermsAndConditionUrl(this);

        //inizializza la webview con il contenuto
        webView = (WebView) findViewById(R.id.webView);
        // The two string resources are the messages for the offline case and the scroll hint.
        WebViewUtility.setContentInWebView(this, webView, url, R.string.terms_condition_offline, R.string.termscondition_scroll, false);
        // A snapshot of the stored flag taken at creation; it is not re-read after
        // saveDataAccepted writes the preference.
        terms_accepted = getTermsAccepted();

    }

    /**
     * Moves on to the next screen once the terms and conditions are accepted.
     */
    private void changeActivity() {
        new NavigationUtility().termsConditionAccepted(this);
    }

    /**
     * Save in Firebase the fact that term and condition are accepted and in SharedPreference too
     */
    private void saveDataAccepted() {

        // Credentials are saved remotely only when both a repository and its user exist; otherwise
        // only the local preference below records acceptance.
        if (fbRep != null && fbRep.getUser() != null) {
            fbRep.saveCredential(this);
        }

        SettingPreference.getInstance().saveAcceptedTermCondition(this);

        HashMap<String, String> map = new HashMap<>();
        // Acceptance time in epoch milliseconds, stored as a decimal string because the event map
        // holds only strings.
        map.put("data", "" + System.currentTimeMillis());
        map.put("url_link", getString(R.string.url_termscond));
        // Fetched lazily here because onCreate never sets metrics.
        if (metrics == null) metrics = AppMetrics.getInstance(this);
        metrics.logComplexEvent(getString(R.string.wizagreeaccept), map);

        // Navigation comes last, so the acceptance is already saved and logged before the next
        // screen starts.
        changeActivity();
    }

    /**
     * Retrieve from SharedPreference the accept term condition attribute of the phone.
     *
     * @return true if term condition are accept, false if not
     */
    private boolean getTermsAccepted() {
        return SettingPreference.getInstance().getAcceptedTermCondition(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Only the home/up item is consumed (returns true); any other item returns false so it is
        // handled elsewhere.
        if (id == android.R.id.home) {
            onBackPressed();
            try {
                // A NullPointerException while getting metrics or logging is swallowed, because
                // the screen is already closing by this point.
                if (metrics == null) metrics = AppMetrics.getInstance(this);
                metrics.logSimpleEvent(getString(R.string.wizagreeclose));
            } catch (NullPointerException e) {

            }
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Explicitly calls finish after the default back handling, so this screen is closed rather
        // than kept in the back stack.
        super.onBackPressed();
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
