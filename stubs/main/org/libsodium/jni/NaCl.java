// Stands in for libsodium-jni's NaCl (native libsodium, not served): there is no native library to load, Sodium
// works in Java.
package org.libsodium.jni;

public class NaCl {
    public static Sodium sodium() {
        return new Sodium();
    }
}
