// Stands in for the Facebook SDK's LoginManager: Facebook's sign-in service can't be reached here, so a login
// succeeds when asked, as this device's Facebook user (an id made once per install), and comes back to the
// activity's onActivityResult as the SDK's login screen would, for its CallbackManager to pass on.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }

    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        SharedPreferences prefs = activity.getSharedPreferences("facebook_login", Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", null);
        if (userId == null) prefs.edit().putString("user_id", userId = UUID.randomUUID().toString()).apply();
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-" + userId, userId));
        Profile.setCurrentProfile(new Profile(userId, "Facebook", "User", userId + "@facebook.example"));
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, CallbackManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
