/*
 * Two contact helpers for activities. callSupportForm opens the support_url string in a browser,
 * but only when it matches Patterns.WEB_URL. haveToShowNewsLetter starts the signup method of the
 * calling login or signup screen, choosing it from the activity's class name.
 */
package com.galdera.filo.activity.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;

import com.galdera.filo.R;
import com.galdera.filo.activity.login.ActivityLogin;
import com.galdera.filo.activity.login.SignupActivity;
import com.galdera.filo.activity.login.SignupWelcome;

public class ManageUserContact {

    /*
    * Opens the support page in the browser, if its URL is valid
    * */
    public void callSupportForm(Activity activity, String source) {

        String url = activity.getString(R.string.support_url);
        // Stays false if matching throws, so an invalid or failing URL simply does nothing, with
        // no message to the user.
        boolean valid = false;
        try {
            valid = Patterns.WEB_URL.matcher(url).matches();
        } catch (Exception ignored) {
        }
        if (valid) {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(browser);
        }

    }

    public void haveToShowNewsLetter(AppCompatActivity activity, String source) {

        // The class name relative to the package decides which cast is made; a name that contains
        // none of the three strings leads to no call.
        String name = activity.getLocalClassName();

        // Three separate ifs, not else-if: every name that matches gets its cast and call, and
        // each cast throws if the activity is not that type.
        if (name.contains("ActivityLogin"))
            ((ActivityLogin)activity).trySignupWithFacebook();;
        if (name.contains("SignupWelcome"))
            ((SignupWelcome)activity).trySignupWithFacebook();;
        if (name.contains("SignupActivity"))
            ((SignupActivity)activity).trySignup();;

    }


}
