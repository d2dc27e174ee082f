// Stands in for Firebase Authentication's email provider (a sign-in service that is not served).
package com.google.firebase.auth;

public class EmailAuthProvider {

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
