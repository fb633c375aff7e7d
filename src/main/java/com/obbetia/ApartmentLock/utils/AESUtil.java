/*
 * AES/CBC/PKCS5Padding with Base64 text for the request protocol (HttpCrypto), and the display of
 * raw meter readings, which count hundredths of a unit.
 */
package com.obbetia.ApartmentLock.utils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The singleton holds no mutable state. Each call builds its own Cipher with the fixed key and IV,
 * so one instance can serve several threads.
 */
public class AESUtil {
    private static final String KEY = "YOUR_AES_KEY_16B";
    private static final String IV = "YOUR_AES_IV_16BY";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static AESUtil instance;

    private AESUtil() {
    }

    public static synchronized AESUtil getInstance() {
        if (instance == null) {
            instance = new AESUtil();
        }
        return instance;
    }

    public String encrypt(String content) throws Exception {
        // UTF-8 bytes are encrypted, then the ciphertext is written with the basic Base64 alphabet
        // and no line breaks. A null content throws.
        byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(content.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(out);
    }

    public String decrypt(String content) throws Exception {
        // The basic java.util.Base64 decoder rejects whitespace, so surrounding spaces or a
        // trailing newline are trimmed first. A wrong key, IV or padding makes doFinal throw.
        byte[] out = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(content.trim()));
        return new String(out, StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key and IV are the UTF-8 bytes of the constants. AES needs a key of 16, 24 or 32
        // bytes and CBC needs a 16-byte IV, or init throws.
        cipher.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    /** A reading in hundredths, e.g. 1234 -> "12.34". */
    public static String getvalue(int value) {
        // Scale 2 shifts the decimal point: 5 becomes "0.05" and -150 becomes "-1.50".
        // toPlainString avoids exponent notation.
        return BigDecimal.valueOf(value, 2).toPlainString();
    }
}
