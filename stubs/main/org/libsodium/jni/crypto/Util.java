// Stands in for libsodium-jni's crypto.Util (not served): the zero-padding helpers the code calls.
package org.libsodium.jni.crypto;

import java.util.Arrays;

public class Util {
    /** n zero bytes, then message. */
    public static byte[] prependZeros(int n, byte[] message) {
        byte[] padded = new byte[n + message.length];
        System.arraycopy(message, 0, padded, n, message.length);
        return padded;
    }

    /** message less its first n bytes. */
    public static byte[] removeZeros(int n, byte[] message) {
        return Arrays.copyOfRange(message, n, message.length);
    }
}
