// Stands in for Firebase Authentication's credential (a sign-in service that is not served): the
// account id it names (an email, or a provider's token) and, for email, the password.
package com.google.firebase.auth;

public class AuthCredential {

    final String id, password;

    AuthCredential(String id, String password) {
        this.id = id;
        this.password = password;
    }
}
