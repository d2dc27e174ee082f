/*
 * Loads a WebView either from a remote URL or from local content, and logs a metrics event the
 * first time the view is touched. The remote URL is used only when it matches Patterns.WEB_URL and
 * the device reports an internet connection. Otherwise the fallback is either a raw resource file
 * or a string resource, chosen by isFile.
 */
package com.galdera.filo.activity.login.helper;

import android.content.Context;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.activity.utility.utils.CheckControlOn;
import com.galdera.filo.activity.utility.utils.Log;

import java.io.IOException;
import java.io.InputStream;

public class WebViewUtility  {

    /**
     * Static, so it is shared by every WebView configured here; each call resets it, and only the
     * first touch after the latest setup is logged.
     */
    private static boolean firsttime;

    public static void setContentInWebView(final Context context, WebView webView, String url, int contentId, final int scrollKey, boolean isFile){
        firsttime = true;
        boolean internetConnection = false;
        CheckControlOn controlConnect = new CheckControlOn(context);
        internetConnection = controlConnect.isConnectingToInternet(context);
        webView.getSettings().setJavaScriptEnabled(true);
        boolean validUrl = false;
        try{
            // A null url makes the matcher throw; the catch leaves validUrl false, so local
            // content is shown.
            validUrl = Patterns.WEB_URL.matcher(url).matches();
        }catch (Exception exc){
        }
        if (validUrl && internetConnection) {
            Log.i("CONNECTION_INTERNET","YES");
            webView.loadUrl(url);
        } else {
            // offline: show the local content
            String contents;
            if(isFile){
                contents = "";
                try {
                    // contentId must be a raw resource when isFile is true, and a string resource
                    // otherwise.
                    InputStream inputStream = context.getResources().openRawResource(contentId);

                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    // Decoded with the platform default charset, while loadData below declares
                    // utf-8.
                    contents = new String(buffer);
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // get da strings
                contents = context.getString(contentId);
            }

            webView.loadData(contents, "text/html", "utf-8");

        }

        WebView.OnTouchListener onTouchListener = new WebView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(firsttime) {
                    Log.e("terms","scroll");
                    try {
                        // scrollKey is a string resource id whose text names the metrics event;
                        // any failure while logging is swallowed.
                        AppMetrics.getInstance(context).logSimpleEvent(context.getString(scrollKey));
                    }catch (Exception e){}
                    firsttime = false;

                }
                // Returning false leaves the touch unconsumed, so the WebView still scrolls
                // normally.
                return false;
            }
        };
        webView.setOnTouchListener(onTouchListener);
    }

}
