/*
 * Shows a full-screen, untitled dialog that loads a web page whose address comes from the fragment
 * arguments under "url". onCreateDialog copies that address into a field before the view exists,
 * and onViewCreated then gives it to the WebView, so the dialog step must run first. A failed page
 * load is logged as an analytics event. A refresh control reloads the same address, and a back
 * control closes both the dialog and its host activity.
 */
package com.galdera.filo.activity.utility.dialog;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.R;

public class NotificationDialog  extends DialogFragment {

    /**
     * Set from the arguments in onCreateDialog, and read by the first load and by every refresh.
     */
    private  String url;
    private AppMetrics metrics;

    public NotificationDialog() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An empty full-size layout gives the dialog window a content view, and the visible
        // content comes from onCreateView.
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);

        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.app_setup_background));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Bundle bundle = getArguments();
        // If the key is absent this is null, and the refresh guard below then does nothing.
        url=bundle.getString("url");
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.webviewnotification, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
       metrics=AppMetrics.getInstance(getActivity());
        final WebView webview = (WebView)
                view.findViewById(R.id.webviewnot);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webview.setWebChromeClient(new android.webkit.WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                }
        });
        webview.setWebViewClient(new WebViewClient() {
            // Only logs the failure event and does not change the view.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                //showing error that we failed to load the webpage
                metrics.logSimpleEvent(getString(R.string.push_show_webpage_failed));

            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), req.getUrl().toString());
            }

        });
        // url was filled in by onCreateDialog, which the fragment runs before this method.
        webview.loadUrl(url);
        RelativeLayout back = (RelativeLayout)
                view.findViewById(R.id.detail_back);
        RelativeLayout refresh = (RelativeLayout)
                view.findViewById(R.id.detail_refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the address from the arguments, not whatever page is currently shown in
                // the WebView.
                if(webview != null && url != null){webview.loadUrl(url);};

            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first and then finishes the host activity, so closing the dialog also
                // leaves the screen that opened it.
                dismiss();
                getActivity().finish();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
