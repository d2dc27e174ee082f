package com.galdera.filo;

import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.RuntimeEnvironment;

/**
 * Setup shared by the background jobs' tests. The app's singletons and the sign-in stand-in live as
 * long as the test process, so each test signs in a user of its own and stores its tags for that
 * user: Repository then shows it those tags only.
 */
public final class Owner {

    /** Signs in a new email account and returns its uid. */
    public static String signIn() {
        return FirebaseAuth.getInstance().createUserWithEmailAndPassword("owner" + System.nanoTime() + "@example.com", "secret1")
                .getResult().getUser().getUid();
    }

    /** Stores a tag for the user, as the setup screens do. */
    public static Filo tag(String address, String uid, int state, int comfort) {
        Filo filo = new Filo();
        filo.setAddress(address);
        filo.setUserId(uid);
        filo.setName("Keys " + address.substring(15));
        filo.setType("filo");
        filo.setOwner("F123");
        filo.setState_connection(state);
        filo.setComfortActivated(comfort);
        Repository.getInstance(RuntimeEnvironment.getApplication()).saveValue(filo);
        return filo;
    }
}
