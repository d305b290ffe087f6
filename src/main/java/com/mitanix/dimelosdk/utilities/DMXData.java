/*
 * Stateless byte conversions and digests: hex to bytes and back, SHA-256, HMAC-SHA256 or
 * HMAC-SHA512, and Base64-URL text. The digest and HMAC helpers return null instead of throwing.
 * Callers must therefore check for null before passing a result on, for example to the Base64-URL
 * helper to build a JWT segment. Every call creates its own MessageDigest or Mac, so no object is
 * shared between calls or threads.
 */
package com.mitanix.dimelosdk.utilities;

import android.util.Base64;

import androidx.annotation.Nullable;

import com.mitanix.dimelosdk.helpers.DimeLog;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Byte helpers for the API secret and the self-signed JWT: hex, SHA-256, HMAC and Base64-URL.
 */
public class DMXData {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Decodes a hex string, two characters per byte, upper or lower case. For example "0aFF" gives
     * {0x0A, 0xFF}. An odd length or a character that is not a hex digit throws
     * IllegalArgumentException.
     */
    public static byte[] MitanixDataWithHexString(String hexString) {
        int length = hexString.length();
        // Each byte takes exactly two characters, so an odd count cannot be decoded.
        if (length % 2 != 0) {
            throw new IllegalArgumentException("Odd length hex string");
        }
        byte[] data = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            // Character.digit gives -1 for anything outside 0-9, a-f and A-F, which the check
            // below rejects.
            int high = Character.digit(hexString.charAt(i), 16);
            int low = Character.digit(hexString.charAt(i + 1), 16);
            if (high == -1 || low == -1) {
                throw new IllegalArgumentException("Invalid hex character in " + hexString);
            }
            // The first character is the high nibble: "a5" gives 10 << 4 | 5 = 165, stored as the
            // signed byte -91.
            data[i / 2] = (byte) ((high << 4) | low);
        }
        return data;
    }

    /**
     * Encodes bytes as lower-case hex, two characters per byte.
     */
    public static String MitanixHexStringFromData(byte[] data) {
        char[] hex = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask undoes sign extension. Byte 0xAB is -85 as an int and 171 after masking;
            // 171 >>> 4 = 10 picks 'a' and 171 & 0x0F = 11 picks 'b'.
            int value = data[i] & 0xFF;
            hex[i * 2] = HEX_DIGITS[value >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[value & 0x0F];
        }
        return new String(hex);
    }

    /**
     * SHA-256 digest (32 bytes), or null when the platform lacks the algorithm.
     */
    @Nullable
    public static byte[] MitanixSHA256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            DimeLog.d("SHA-256 unavailable: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * HMAC-SHA256 of data with key. Returns null when the key is empty or the algorithm is
     * missing.
     */
    @Nullable
    public static byte[] MitanixHMACSHA256(byte[] key, byte[] data) {
        return hmac("HmacSHA256", key, data);
    }

    /**
     * HMAC-SHA512 of data with key. Returns null when the key is empty or the algorithm is
     * missing.
     */
    @Nullable
    public static byte[] MitanixHMACSHA512(byte[] key, byte[] data) {
        return hmac("HmacSHA512", key, data);
    }

    /**
     * Base64-URL as used for JWT segments: '-' and '_' instead of '+' and '/', no '=' padding and
     * no line breaks.
     */
    public static String MitanixBase64URLWithData(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Nullable
    private static byte[] hmac(String algorithm, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            // SecretKeySpec rejects an empty key with IllegalArgumentException, which is caught
            // below just like a missing algorithm.
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data);
        } catch (NoSuchAlgorithmException | InvalidKeyException | IllegalArgumentException e) {
            DimeLog.d(algorithm + " failed: " + e.getLocalizedMessage());
            return null;
        }
    }
}
