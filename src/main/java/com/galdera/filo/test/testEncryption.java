/*
 * Holds static manual checks that return nothing. testEncryption turns the first Filo of a list
 * into JSON through the repository and pads it with 32 leading zero bytes. It then seals the
 * result with libsodium to a freshly generated recipient keypair, opens it again and parses it
 * back, printing ciphertext, result codes and key bytes to standard output. testCrashLytics starts
 * Fabric with Crashlytics and adds a log line, a custom key and, if a user is signed in, the
 * Firebase user id. It then reports a test Throwable. handleDynamicLink has an empty body.
 */
package com.galdera.filo.test;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsodium.jni.NaCl;
import org.libsodium.jni.Sodium;
import org.libsodium.jni.crypto.Util;

public class testEncryption {
    public static void testEncryption(List<Filo> fl, Context context) {
        // This has to run before any Sodium call, so the native library is loaded when the
        // key-size queries below reach it.
        NaCl.sodium();

        // ALICE LOCAL KEYPAIR
        long resPublicKey;
        long resPrivateKey;
        resPublicKey = Sodium.crypto_box_publickeybytes();
        resPrivateKey = Sodium.crypto_box_secretkeybytes();
        byte[] alicePublicKey = new byte[(int) resPublicKey];
        byte[] alicePrivateKey = new byte[(int) resPrivateKey];
        System.out.println("Generating keypair alice");


        // The check seals the first device of the list passed in; with none there is nothing to seal.
        if (fl.isEmpty()) return;
        Filo f = fl.get(0);

        System.out.println("FILO " + f.toString());

        JSONObject j = null;
        try {
            // If this fails there is no message to seal.
            j = Repository.getInstance(context).getJSONSingolo(f);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Alice's keys are generated only after the JSON is in hand, so the early returns above
        // skip key generation.
        Sodium.crypto_box_keypair(alicePublicKey, alicePrivateKey);

        // BOB LOCAL KEYPAIR
        resPublicKey = Sodium.crypto_box_publickeybytes();
        resPrivateKey = Sodium.crypto_box_secretkeybytes();

        byte[] bobPublicKey = new byte[(int) resPublicKey];
        byte[] bobPrivateKey = new byte[(int) resPrivateKey];
        Sodium.crypto_box_keypair(bobPublicKey, bobPrivateKey);

        // message to send
        String m = j.toString();

        // message to encrypt, in zeros and bytes conversion
        byte[] messageZeros = Util.prependZeros(32, m.getBytes());

        // generate Nonce bytes
        int nonce_range = Sodium.crypto_box_noncebytes();
        byte[] computedNonce = new byte[nonce_range];

        // mapping message length to cyphertext and message field
                    /* BOB TEST */
        long sealBytes = Sodium.crypto_box_sealbytes();
        // The buffer holds the seal overhead plus the padded message; for a 100-byte JSON that is
        // 48 + 132 = 180 bytes.
        long l=sealBytes + messageZeros.length;
        byte[] encrypted = new byte[(int)l];
        byte[] messageA = new byte[(int)l];
        Sodium.randombytes_buf(computedNonce, nonce_range);

        // crypto_box_seal needs only the recipient's public key and uses a throwaway sender
        // keypair, so Alice's keys play no part here; res3 is 0 on success.
        int res3 = Sodium.crypto_box_seal(encrypted, messageZeros, messageZeros.length,
                bobPublicKey);
        try {
            // UTF-8 is always supported, but the checked exception must still be caught; the raw
            // string is mostly unreadable, so the Base64 line gives a printable form.
            System.out.println("CRITTO ALICE " + res3 + " " + new String(encrypted, "UTF-8"));
            System.out.println("CRITTO ALICE BASE64 " + Base64.encodeToString(encrypted, Base64.DEFAULT));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The plaintext length is the ciphertext minus the seal overhead, which is the padded
        // length again: 180 - 48 = 132 in the example.
        byte[] testEncrypted = new byte[(int) l - Sodium.crypto_box_sealbytes()];
        // Opening needs both of Bob's keys; res4 is 0 only when the ciphertext checks out.
        int res4 = Sodium.crypto_box_seal_open(testEncrypted, encrypted, encrypted.length, bobPublicKey, bobPrivateKey);
        JsonObject bobMessage = new JsonObject();
        try {
            // Stripping the 32 leading bytes leaves the original JSON bytes, 132 - 32 = 100 in the
            // example; if opening failed, the parse throws and the catch prints the message.
            byte[] messageB = Util.removeZeros(32, testEncrypted);
            JSONObject jsonObject = new JSONObject(new String(messageB));
            // The length check always prints true, since encrypted was created with length l.
            System.out.println("DECRITTO BOB " + (encrypted.length==l) + " " + res4 + " " + jsonObject.toString());
        } catch (JSONException e) {
            System.out.println("DECRITTO BOB "+e.getMessage());
            e.printStackTrace();
        }

                    /* END BOB TEST */

        System.out.println("ALICE_PRIVATE_KEY\n");
        // resPrivateKey was queried again for Bob, but it holds the same size, so the loop covers
        // all of Alice's secret key and prints each byte as a signed value from -128 to 127.
        for (int i = 0; i < resPrivateKey; i++) {
            System.out.print(alicePrivateKey[i] + " ");
        }
        System.out.println("ALICE_PRIVATE_KEY " + new String(alicePrivateKey));
        System.out.println("ALICE_PUBLIC_KEY " + new String(alicePublicKey));
        String a = Base64.encodeToString(alicePublicKey, Base64.DEFAULT);
        System.out.println("ALICE_PUBLIC_KEY BASE64 " + a);
        System.out.println("BOB_PUBLIC_KEY BASE64 " + Base64.encodeToString(bobPublicKey, Base64.DEFAULT));
        // Base64 is lossless, so decoding a returns exactly the public key bytes.
        byte[] dataDec = Base64.decode(a, Base64.DEFAULT);
        try {
            new String(dataDec, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        System.out.println("ALICE_PUBLIC_KEY UTF-8 " + a);

    }

    /**
     * Fabric starts first so the Crashlytics calls below reach an initialized kit.
     */
    public static void testCrashLytics(Activity context) {
        Fabric.with(new Fabric.Builder(context)
                .kits(new Crashlytics())
                .debuggable(true)
                .build());

        // add custom logs
        // Logged at error level, the level of a program failure.
        Crashlytics.log(Log.ERROR, context.getComponentName().getClassName(), "onCreateMethod1");

        // add custom key/value that gets reported with your crash
        Crashlytics.setString("CHIAVE", "VALORE2");

        // set a user's identifier
        FirebaseAuth mAuth;
        mAuth = FirebaseAuth.getInstance();
        // With no user signed in there is no identifier to set.
        if (mAuth.getCurrentUser() != null) {
            String uid = mAuth.getCurrentUser().getUid();
            Crashlytics.setUserIdentifier(uid);
        }

        // test a crash
        Crashlytics.logException(new Throwable("Test Crash").fillInStackTrace());
    }

    public static void handleDynamicLink(Activity context) {
    }

}
