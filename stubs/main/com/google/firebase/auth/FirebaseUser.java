// Stands in for Firebase Authentication's signed-in user (a sign-in service that is not served): the
// account kept in memory by FirebaseAuth, changed in place by the update calls.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {

    private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    private final boolean anonymous;
    private volatile String email, displayName;
    volatile String password;

    FirebaseUser(String email, String password, boolean anonymous) {
        this.email = email;
        this.password = password;
        this.anonymous = anonymous;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getProviderId() {
        return "firebase";
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.getDisplayName() != null) displayName = request.getDisplayName();
        return Tasks.forResult(null);
    }

    public Task<Void> updateEmail(String newEmail) {
        synchronized (FirebaseAuth.accounts) {
            FirebaseUser other = FirebaseAuth.accounts.get(newEmail);
            if (other != null && other != this)
                return Tasks.forException(new FirebaseAuthUserCollisionException("The email address is already in use by another account."));
            if (email != null && FirebaseAuth.accounts.get(email) == this) {
                FirebaseAuth.accounts.remove(email);
                FirebaseAuth.accounts.put(newEmail, this);
            }
            // Any new email is taken, even a badly formatted one or null, and no recent sign-in is
            // needed; the service rejects a badly formatted address.
            email = newEmail;
        }
        return Tasks.forResult(null);
    }

    public Task<Void> updatePassword(String newPassword) {
        if (newPassword.length() < 6)
            return Tasks.forException(new FirebaseAuthWeakPasswordException("The password must be at least 6 characters."));
        password = newPassword;
        return Tasks.forResult(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        // Only an email-and-password credential can succeed here, whereas the service also takes
        // provider credentials.
        if (credential.id.equals(email) && credential.password != null && credential.password.equals(password))
            return Tasks.forResult(null);
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid."));
    }

    /** No mail leaves the device: the request just completes. */
    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }
}
