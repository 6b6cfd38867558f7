/*
 * Turns stored profile strings into Base64 AES text and back, and formats the current time for
 * stored messages. encrypt and decrypt build the same key through key(), so text written by
 * encrypt reads back through decrypt as long as PusherApplication.PREFS_NAME is unchanged.
 */
package com.lge.push.util;

import android.util.Base64;

import com.lge.push.application.PusherApplication;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the stored profile fields and the timestamp format of stored messages.
 */
public class Utils {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * AES under a key made from the preference file's name, Base64 without line breaks.
     */
    public static String encrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // value must not be null. E.g. a 5-byte string pads to one 16-byte block, which
            // becomes 24 Base64 characters.
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns "" for a value that was not made by encrypt.
     */
    public static String decrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key());
            byte[] decrypted = cipher.doFinal(Base64.decode(value, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    public static String getDateTime() {
        // Locale.US keeps ASCII digits whatever the device language; the time is in the default
        // time zone, and a new formatter per call avoids sharing a SimpleDateFormat, which is not
        // thread-safe.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(PusherApplication.PREFS_NAME.getBytes(StandardCharsets.UTF_8));
        // The first 16 of SHA-256's 32 bytes give a 128-bit AES key.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
