// Stand-in for the lock maker's crypto library (com.evvelix.mlclientapi, not served): AES-GCM from
// javax.crypto with the same three calls, so session and commands encrypt and check for real.
package com.evvelix.mlclientapi;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key is the product key (16, 24 or 32 bytes), the nonce the 6-byte session nonce, zero-padded
 * to the 12-byte GCM IV. A ciphertext is the data plus a 12-byte tag. getLastError tells, for the
 * calling thread, how the last call went: 0 done, 1 bad key or nonce, 2 data failed
 * authentication (wrong key or nonce, or altered data). A failed call returns an empty array.
 */
public class MlClientApi {

    private static final ThreadLocal<Integer> lastError = ThreadLocal.withInitial(() -> 0);

    public static byte[] encrypt(byte[] key, byte[] nonce, byte[] data) {
        return run(Cipher.ENCRYPT_MODE, key, nonce, data);
    }

    public static byte[] decrypt(byte[] key, byte[] nonce, byte[] data) {
        return run(Cipher.DECRYPT_MODE, key, nonce, data);
    }

    public static int getLastError() {
        return lastError.get();
    }

    private static byte[] run(int mode, byte[] key, byte[] nonce, byte[] data) {
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)
                || nonce == null || nonce.length != 6 || data == null) {
            lastError.set(1);
            return new byte[0];
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(96, Arrays.copyOf(nonce, 12)));
            byte[] out = cipher.doFinal(data);
            lastError.set(0);
            return out;
        } catch (Exception e) {
            lastError.set(2);
            return new byte[0];
        }
    }
}
