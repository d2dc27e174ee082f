// Stands in for the Facebook SDK's CallbackManager: Facebook's sign-in service can't be reached here; the activity
// forwards its results to it, and a login result (LOGIN_REQUEST_CODE) goes to the registered login callback.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 0xFB0;
    private FacebookCallback<LoginResult> loginCallback;

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) return false;
        loginCallback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
