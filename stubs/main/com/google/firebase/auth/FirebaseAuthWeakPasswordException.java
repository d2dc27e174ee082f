// Stands in for the Firebase Authentication error of the same name (a sign-in service that is not
// served); like the service's, it is a kind of invalid credential.
package com.google.firebase.auth;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {

    public FirebaseAuthWeakPasswordException(String message) {
        super(message);
    }
}
