/*
 * Shows a full-screen, untitled dialog whose WebView plays one embedded video from an inline HTML
 * page. The WebView is set up in onViewCreated and then follows the fragment's pause and resume.
 * JavaScript is turned on for the embedded player, and links are kept inside the WebView.
 */
package com.galdera.filo.activity.utility.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.galdera.filo.R;

public class PlayYoutubeVideo extends DialogFragment {



    /**
     * Set in onViewCreated. onPause, onResume and videoStop all use it, so they assume the view
     * has already been created.
     */
    WebView displayYoutubeVideo ;


    public PlayYoutubeVideo() {
        super();

    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.app_setup_background));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.webview, container);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        displayYoutubeVideo = (WebView)view.findViewById(R.id.mWebView);
        displayYoutubeVideo.setScrollContainer(false);

        displayYoutubeVideo.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
               // Returning false lets this WebView load every link itself instead of passing it to
               // another app.
               return false;
            }
                });

        displayYoutubeVideo.getSettings().setJavaScriptEnabled(true);
        // The page is built as a string with no body margin and a fixed 320 by 320 player frame.
        // It is loaded as UTF-8 HTML with no base URL.
        displayYoutubeVideo.loadData("<html><body style='margin:0;padding:0;'><iframe width=\"320\" height=\"320\" src=\"https://www.youtube.com/embed/LjIa65cJbuE?rel=0&cc_load_policy=1\" frameborder=\"0\" allowfullscreen></iframe></body></html>","text/html","utf-8");

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView's processing together with the fragment, and onResume restarts it.
        displayYoutubeVideo.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        displayYoutubeVideo.onResume();
    }
    public  void videoStop (){
        // This needs onViewCreated to have run, because the WebView field is set there.
        displayYoutubeVideo.stopLoading();
    }



}
