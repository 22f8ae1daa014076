/*
 * A single static encrypt step. Each call builds a fresh AES/CBC/PKCS5Padding Cipher with the
 * fixed key and IV below and returns doFinal's output. Because every call gets its own Cipher,
 * concurrent callers share no cipher state.
 */
package com.ctrip.ubt.mobile.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the upload body. The collector decrypts with the same mode, key and IV.
 */
public class AESCipherUtil {

    private static final String LOG_TAG = "UBTMobileAgent-AESCipherUtil";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Each string encodes to 16 ASCII bytes, which gives a 128-bit key and the 16-byte IV that CBC
     * requires.
     */
    private static final byte[] KEY = "ubt-mobile-key16".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "ubt-mobile-iv-16".getBytes(StandardCharsets.US_ASCII);

    private AESCipherUtil() {
    }

    /**
     * Returns the raw ciphertext, or null if encryption fails.
     */
    public static byte[] encrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            // Padding always adds 1 to 16 bytes, so the output is the input rounded up to the next
            // multiple of 16: 20 bytes give 32, and 16 bytes also give 32. A null input fails and
            // returns null.
            return cipher.doFinal(data);
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "encrypt error!", e);
        }
        return null;
    }
}
