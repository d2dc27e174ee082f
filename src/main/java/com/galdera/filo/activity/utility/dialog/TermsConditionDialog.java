/*
 * Shows a full-screen, untitled dialog with terms and conditions in a WebView. The terms address
 * comes from SettingPreference. It is loaded only when it matches Android's web URL pattern and a
 * connection check passes; otherwise a bundled HTML string from resources is shown. The first
 * touch on the WebView logs one analytics event, tracked by a flag that is reset each time the
 * view is created.
 */
package com.galdera.filo.activity.utility.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.R;
import com.galdera.filo.activity.utility.utils.CheckControlOn;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.utils.SettingPreference;

public class TermsConditionDialog extends DialogFragment {

    WebView term_condition_view ;
    /**
     * True until the first touch is seen. It is set in onViewCreated, so a recreated view logs the
     * event again.
     */
    private boolean firsttime;
    /**
     * Holds the result of the connection check in onViewCreated. Together with the URL check, it
     * picks online or offline content.
     */
    private boolean internetConnection;
    private Button continue_button;
    private AppMetrics metrics;

        public TermsConditionDialog() {
        super();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.activity_terms_condition, container);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        metrics=AppMetrics.getInstance(getActivity());
        term_condition_view = (WebView)view.findViewById(R.id.webView);
            firsttime = true;
            term_condition_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        // Starts false, so a null or non-matching address falls through to the offline text.
        boolean isUrlValid = false;
        term_condition_view.getSettings().setJavaScriptEnabled(true);
            CheckControlOn controlon=new CheckControlOn(getActivity());
        internetConnection=controlon.isConnectingToInternet(getActivity());
        term_condition_view.getSettings().setJavaScriptEnabled(true);
        SettingPreference settingPreference=SettingPreference.getInstance();
        String termsurl=settingPreference.getTermsAndConditionUrl(getActivity());
        // Patterns.WEB_URL.matcher throws on a null address. The catch keeps isUrlValid false, so
        // a null address also leads to the offline page.
        try{ isUrlValid = Patterns.WEB_URL.matcher(termsurl).matches();}catch(Exception ex){};
        // Both conditions must hold. For example, a valid address with no connection, or a
        // connection with a malformed address, both show the offline text.
        if(isUrlValid&&internetConnection) {
            Log.i("CONNECTION_INTERNET","YES");
            term_condition_view.loadUrl(termsurl);
        }  else{
            Log.i("CONNECTION_INTERNET","NO");
            // The resource string is treated as UTF-8 HTML, so it can carry markup.
            term_condition_view.loadData(getString(R.string.terms_condition_offline), "text/html; charset=utf-8","UTF-8");

        }
            term_condition_view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only the first touch after view creation logs the event; later touches pass
                    // straight through.
                    if(firsttime){
                        Log.e("terms","scroll");
                        try{
                            // metrics is normally set at the top of onViewCreated and is fetched
                            // again here if null. Any failure while logging is swallowed, so touch
                            // handling carries on.
                            if(metrics==null){
                                metrics=AppMetrics.getInstance(getActivity());
                            }
                            metrics.logSimpleEvent(getString(R.string.wizagreescroll));
                        }catch(Exception ex){}
                    firsttime=false;}
                    // Returning false leaves the event unconsumed, so the WebView still scrolls
                    // and handles taps.
                    return false;
                }
            });

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }



}
