/*
 * Activity that shows the privacy policy in a WebView, either from the preference URL or from a
 * bundled raw file. The raw file is picked by the app_language string, Italian or English. Its
 * extras record the parent activity and a list size, and the home button and the back key both
 * finish the activity.
 */
package com.galdera.filo.activity.login.termcondition;

import android.content.Intent;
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

public class PrivacyActivity extends AppCompatActivity{

    /**
     * Public static tag, shared wherever the class is referenced.
     */
    public static String TAG = "FIREBASE";
    private CustomizeAppBar appbar;
    private WebView webView;
    private AppMetrics metrics;
    private Button continue_button;
    private boolean internetConnection = false;
    private FirebaseRepository fbRep;
    private boolean terms_accepted;
    private boolean firsttime = true;
    private String parent_activity;
    private int filosize;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FiloConfiguration.checkFontAndZoomSettings(this);

        setContentView(R.layout.privacypolicyactivity);
        Intent i = getIntent();
        parent_activity = i.getStringExtra("PARENT_ACTIVITY");
        // Defaults to 0 when the caller supplies no LIST_SIZE extra.
        filosize = i.getIntExtra("LIST_SIZE",0);


        appbar = new CustomizeAppBar(this);
        String url = SettingPreference.getInstance().getPrivacyUrl(PrivacyActivity.this);
        webView = (WebView) findViewById(R.id.webView);
        // Only the exact value "it" selects the Italian file; any other language gets the English
        // one.
        int content = getString(R.string.app_language).equals("it")?R.raw.privacypolicy_it:R.raw.privacypolicy_en;
        // Passing true tells WebViewUtility that content is a raw resource to read as HTML.
        WebViewUtility.setContentInWebView(this,webView,url,content, R.string.wizagreescroll,true);

    }

    // metodo che cambia activity
   private void changeActivity(){

       NavigationUtility nav = new NavigationUtility();
       // Leaves this screen through NavigationUtility's terms-accepted flow.
       nav.termsConditionAccepted(PrivacyActivity.this);
   }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home arrow behaves exactly like the system back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed(){

        super.onBackPressed();
        // finish() after super.onBackPressed() makes sure the activity closes even when super does
        // not finish it.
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
