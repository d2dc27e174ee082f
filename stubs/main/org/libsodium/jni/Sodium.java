// Stands in for libsodium-jni's Sodium (native libsodium, not served): the sealed-box members the code calls,
// built on Bouncy Castle (pure Java, so it runs on Arm and x86): X25519, HSalsa20/XSalsa20, Poly1305 and BLAKE2b
// as libsodium combines them, so a box sealed here opens with libsodium and the other way round.
package org.libsodium.jni;

import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.crypto.engines.Salsa20Engine;
import org.bouncycastle.crypto.engines.XSalsa20Engine;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Pack;

import java.security.SecureRandom;

public class Sodium {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int MAC_BYTES = 16;

    public static int crypto_box_publickeybytes() {
        return X25519.POINT_SIZE;
    }

    public static int crypto_box_secretkeybytes() {
        return X25519.SCALAR_SIZE;
    }

    public static int crypto_box_noncebytes() {
        return 24;
    }

    public static int crypto_box_sealbytes() {
        return X25519.POINT_SIZE + MAC_BYTES;
    }

    public static void randombytes_buf(byte[] buf, int size) {
        byte[] random = new byte[size];
        RANDOM.nextBytes(random);
        System.arraycopy(random, 0, buf, 0, size);
    }

    public static int crypto_box_keypair(byte[] pk, byte[] sk) {
        randombytes_buf(sk, X25519.SCALAR_SIZE);
        X25519.scalarMultBase(sk, 0, pk, 0);
        return 0;
    }

    /** c = ephemeral public key || crypto_box(m) under nonce BLAKE2b-24(epk || pk). */
    public static int crypto_box_seal(byte[] c, byte[] m, int mlen, byte[] pk) {
        byte[] epk = new byte[X25519.POINT_SIZE];
        byte[] esk = new byte[X25519.SCALAR_SIZE];
        crypto_box_keypair(epk, esk);
        System.arraycopy(epk, 0, c, 0, epk.length);
        return secretbox(true, c, epk.length, m, 0, mlen, sealNonce(epk, pk), beforenm(pk, esk));
    }

    public static int crypto_box_seal_open(byte[] m, byte[] c, int clen, byte[] pk, byte[] sk) {
        if (clen < crypto_box_sealbytes()) return -1;
        byte[] epk = Arrays.copyOf(c, X25519.POINT_SIZE);
        return secretbox(false, m, 0, c, epk.length, clen - epk.length, sealNonce(epk, pk), beforenm(epk, sk));
    }

    private static byte[] sealNonce(byte[] epk, byte[] pk) {
        Blake2bDigest blake2b = new Blake2bDigest(crypto_box_noncebytes() * 8);
        blake2b.update(epk, 0, epk.length);
        blake2b.update(pk, 0, X25519.POINT_SIZE);
        byte[] nonce = new byte[crypto_box_noncebytes()];
        blake2b.doFinal(nonce, 0);
        return nonce;
    }

    /** crypto_box_beforenm: HSalsa20 of the X25519 shared secret with a zero input. */
    private static byte[] beforenm(byte[] pk, byte[] sk) {
        byte[] shared = new byte[X25519.POINT_SIZE];
        X25519.scalarMult(sk, 0, pk, 0, shared, 0);
        int[] in = new int[16];
        int[] x = new int[16];
        in[0] = 0x61707865; in[5] = 0x3320646e; in[10] = 0x79622d32; in[15] = 0x6b206574; // "expand 32-byte k"
        for (int i = 0; i < 4; i++) {
            in[1 + i] = Pack.littleEndianToInt(shared, 4 * i);
            in[11 + i] = Pack.littleEndianToInt(shared, 16 + 4 * i);
        }
        Salsa20Engine.salsaCore(20, in, x);
        int[] words = {0, 5, 10, 15, 6, 7, 8, 9};
        byte[] key = new byte[32];
        for (int i = 0; i < words.length; i++) {
            Pack.intToLittleEndian(x[words[i]] - in[words[i]], key, 4 * i); // salsaCore adds its input back: take it off
        }
        return key;
    }

    /** crypto_secretbox_easy / _open_easy: XSalsa20, whose first 32 bytes key a Poly1305 tag put before the text. */
    private static int secretbox(boolean seal, byte[] out, int outOff, byte[] in, int inOff, int len, byte[] nonce, byte[] key) {
        XSalsa20Engine xsalsa20 = new XSalsa20Engine();
        xsalsa20.init(seal, new ParametersWithIV(new KeyParameter(key), nonce));
        byte[] macKey = new byte[32];
        xsalsa20.processBytes(macKey, 0, macKey.length, macKey, 0);
        Poly1305 poly1305 = new Poly1305();
        poly1305.init(new KeyParameter(macKey));
        if (seal) {
            xsalsa20.processBytes(in, inOff, len, out, outOff + MAC_BYTES);
            poly1305.update(out, outOff + MAC_BYTES, len);
            poly1305.doFinal(out, outOff);
            return 0;
        }
        byte[] tag = new byte[MAC_BYTES];
        poly1305.update(in, inOff + MAC_BYTES, len - MAC_BYTES);
        poly1305.doFinal(tag, 0);
        if (!Arrays.constantTimeAreEqual(MAC_BYTES, tag, 0, in, inOff)) return -1;
        xsalsa20.processBytes(in, inOff + MAC_BYTES, len - MAC_BYTES, out, outOff);
        return 0;
    }
}
