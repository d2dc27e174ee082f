package com.galdera.filo.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/** What the account tests share: a fresh start of the app, and a person's taps and typing. */
final class Phone {

    /**
     * As a new install: nobody signed in with Firebase or Facebook, and the tag database of this
     * test's data folder (Repository keeps its helper in a static field, which outlives a test).
     */
    static void freshInstall() throws ReflectiveOperationException {
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
        Field helper = Repository.class.getDeclaredField("filoRepository");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /** The stand-in's accounts live as long as the process: each test signs up its own address. */
    static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    static String newAccount(String email, String password) {
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password).getResult().getUser().getUid();
        FirebaseAuth.getInstance().signOut();
        return uid;
    }

    static void addTag(String address, String userId) {
        Filo filo = new Filo();
        filo.setAddress(address);
        filo.setUserId(userId);
        filo.setName("Tag " + address.substring(address.length() - 2));
        filo.setType("filo");
        Repository.getInstance(RuntimeEnvironment.getApplication()).saveValue(filo);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class of the next activity the screen started, or null. */
    static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private Phone() {
    }
}
