// Stands in for the Firebase Authentication error of the same name (a sign-in service that is not served).
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends Exception {

    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
