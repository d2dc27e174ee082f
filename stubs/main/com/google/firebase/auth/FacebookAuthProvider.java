// Stands in for Firebase Authentication's Facebook provider (a sign-in service that is not served):
// the credential names the account kept for that access token.
package com.google.firebase.auth;

public class FacebookAuthProvider {

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com:" + accessToken, null);
    }
}
