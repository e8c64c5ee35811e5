/*
 * Turns a Base64 string into plain text by RSA-decrypting it with a private key rebuilt from
 * number strings held in a static character table. decryptString is the entry point: it
 * Base64-decodes the input, rsaDecrypt builds a Cipher and gets the key from buildPrivateKey, and
 * the resulting bytes are read with a charset whose name also comes from the table. Every
 * algorithm name, charset name and key number is produced by decodeString from a slice of the
 * shared table. Most methods read and rewrite the two static counters.
 */
package com.evvelix.mlbluetoothsdk.license;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.Cipher;

final class LicenseRsaDecryptor {

    /**
     * Its parity, offset by 113, picks the cipher branch in rsaDecrypt; decodeString and
     * buildPrivateKey overwrite it with values below 128.
     */
    private static int primaryCounter = 1;
    private static int secondaryCounter;
    private static char[] encodedChars;
    private static long decodeMultiplier;

    static {
        try {
            char[] chars = new char[1261];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 1261);
            encodedChars = chars;
            decodeMultiplier = -6824596919892669549L;
        } catch (Throwable thrown) {
            // The caught Throwable is rethrown unchanged, so a failure while loading the table
            // stops class initialization.
            throw sneakyRethrow(thrown);
        }
    }

    private static byte[] rsaDecrypt(byte[] encrypted) throws Exception {
        int i = primaryCounter + 113;
        secondaryCounter = i % 128;
        int mode = 2;
        Cipher cipher;
        // On the first call primaryCounter is 1, so i is 114, which is even, and the else branch
        // runs with mode 2, Cipher.DECRYPT_MODE; mode 4 is Cipher.UNWRAP_MODE.
        if (i % 2 != 0) {
            cipher = Cipher.getInstance(decodeString('\0', 1, 62).intern());
            mode = 4;
        } else {
            cipher = Cipher.getInstance(decodeString('\0', 0, 20).intern());
        }
        // A new private key is built for every decryption, since nothing caches it.
        cipher.init(mode, buildPrivateKey());
        return cipher.doFinal(encrypted);
    }

    static String decryptString(String encryptedBase64) throws Exception {
        byte[] decrypted = rsaDecrypt(base64Decode(encryptedBase64));
        // The charset name is the 4-character slice of the table starting at offset 20.
        String str = new String(decrypted, decodeString('\0', 20, 4).intern());
        int i = primaryCounter + 85;
        secondaryCounter = i % 128;
        if (i % 2 != 0) {
            try {
                int i2 = 71 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
        return str;
    }

    private static byte[] base64Decode(String string) {
        int i = primaryCounter + 77;
        secondaryCounter = i % 128;
        byte[] decode = Base64.decode(string, 1);
        int i2 = primaryCounter + 39;
        secondaryCounter = i2 % 128;
        int i3 = i2 % 2;
        return decode;
    }

    private static PrivateKey buildPrivateKey() {
        // Both slices are parsed as decimal by BigInteger, so each must decode to a valid integer,
        // or a NumberFormatException escapes uncaught.
        BigInteger privateExponent = new BigInteger(decodeString('\u88a3', 24, 617).intern());
        BigInteger modulus = new BigInteger(decodeString('\0', 641, 617).intern());
        try {
            // RSAPrivateKeySpec takes the modulus first, which is the reverse of the order of the
            // two parse lines above.
            RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(modulus, privateExponent);
            try {
                PrivateKey generatePrivate = KeyFactory.getInstance(decodeString('\0', 1258, 3).intern()).generatePrivate(keySpec);
                int i = secondaryCounter + 85;
                primaryCounter = i % 128;
                if (i % 2 == 0) {
                    try {
                        int i2 = ((Object[]) null).length;
                    } catch (Throwable th) {
                        throw th;
                    }
                }
                return generatePrivate;
            } catch (InvalidKeySpecException e2) {
                // An invalid key spec becomes NoSuchAlgorithmException, so the outer catch wraps
                // both failures in one unchecked IllegalStateException.
                throw new NoSuchAlgorithmException();
            }
        } catch (NoSuchAlgorithmException e3) {
            throw new IllegalStateException(e3);
        }
    }

    // Decodes a string from the packed character table.
    private static String decodeString(char xorChar, int offset, int length) {
        int i3 = secondaryCounter + 37;
        primaryCounter = i3 % 128;
        int i4 = i3 % 2;
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            int i5 = secondaryCounter + 89;
            primaryCounter = i5 % 128;
            if (i5 % 2 == 0) {
                chars[index] = (char) (int) (encodedChars[offset * index] % (index & decodeMultiplier) % xorChar);
                index += 50;
                continue;
            }
            // Each output char is the table char at offset+index, XORed with index times
            // decodeMultiplier and with xorChar, then cut to its low 16 bits; at index 0 the
            // product is 0, so the first char is table[offset] ^ xorChar.
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeMultiplier ^ xorChar);
            index++;
        }
        return new String(chars);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the Throwable is thrown as it is, and callers need not
        // declare checked exceptions.
        throw (T) thrown;
    }
}
