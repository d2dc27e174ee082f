// Stands in for Firebase Authentication, a sign-in service that is not served: accounts are kept in
// memory for the life of the process, and results come back through play-services Tasks.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth instance = new FirebaseAuth();
    /** Accounts by email, or by the id of the provider credential they were made from. */
    static final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final CopyOnWriteArrayList<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        synchronized (accounts) {
            if (!isEmail(email))
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The email address is badly formatted."));
            if (password.length() < 6)
                return Tasks.forException(new FirebaseAuthWeakPasswordException("The password must be at least 6 characters."));
            if (accounts.containsKey(email))
                return Tasks.forException(new FirebaseAuthUserCollisionException("The email address is already in use by another account."));
            FirebaseUser user = new FirebaseUser(email, password, false);
            accounts.put(email, user);
            return signIn(user);
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        synchronized (accounts) {
            if (!isEmail(email))
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The email address is badly formatted."));
            FirebaseUser user = accounts.get(email);
            if (user == null)
                return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user record corresponding to this email."));
            if (!user.password.equals(password))
                return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid."));
            return signIn(user);
        }
    }

    /** A provider credential signs in the account made for its id the first time it was used. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.password != null) return signInWithEmailAndPassword(credential.id, credential.password);
        synchronized (accounts) {
            // Any provider token is accepted and gets an account the first time it is used,
            // whereas the service checks the token with the provider.
            FirebaseUser user = accounts.get(credential.id);
            if (user == null) {
                user = new FirebaseUser(null, null, false);
                accounts.put(credential.id, user);
            }
            return signIn(user);
        }
    }

    public Task<AuthResult> signInAnonymously() {
        // Each call makes a new anonymous user, even if one is signed in, whereas the service
        // returns the anonymous user already signed in.
        return signIn(new FirebaseUser(null, null, true));
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        synchronized (accounts) {
            if (!accounts.containsKey(email))
                return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user record corresponding to this email."));
        }
        // This only checks that the account exists, and no mail is sent.
        return Tasks.forResult(null);
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    /** Like the service, a listener hears the current state at once and then every sign-in and sign-out. */
    public void addAuthStateListener(AuthStateListener listener) {
        if (listeners.addIfAbsent(listener))
            listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        return Tasks.forResult(new AuthResult(user));
    }

    private void notifyListeners() {
        // Listeners run on the calling thread before the Task is returned, whereas the service
        // calls them on the main thread.
        for (AuthStateListener listener : listeners) listener.onAuthStateChanged(this);
    }

    private static boolean isEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }
}
