/*
 * Static helpers that read string maps with a fallback default, parse JSON text, and hash text to
 * an uppercase hex SHA-1 string, plus millisecond time constants. Parse and hash failures are
 * recorded to Crashlytics and answered with a default or null instead of being thrown.
 */
package com.fenvivio.mobile.android;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {

    public static String DATE_PATTERN = "yyyy-MM-dd";
    public static long ONE_DAY = 24 * 60 * 60 * 1000;
    public static long ONE_WEEK = 7 * 24 * 60 * 60 * 1000;
    /**
     * The 30L makes the product long: 2,592,000,000 exceeds the int maximum of 2,147,483,647 and
     * would wrap negative in int arithmetic, while ONE_WEEK's 604,800,000 still fits.
     */
    public static long ONE_MONTH = 30L * 24 * 60 * 60 * 1000;
    public static int ONE_HOUR = 60 * 60 * 1000;
    public static int ONE_MINUTE = 60 * 1000;
    public static int ONE_SECOND = 1000;

    /**
     * A missing key, a null value or an empty string all give defaultValue; whitespace is returned
     * as is.
     */
    public static String getMapValue(Map<String, String> params, String key, final String defaultValue) {
        String value = "";
        if ( params.containsKey(key) ) {
            value = params.get(key);
        }
        if ( value == null || value.equals("") ) {
            value = defaultValue;
        }
        return value;
    }

    public static int getIntMapValue(Map<String, String> params, String key, final int defaultValue) {
        String strValue = "";
        if ( params.containsKey(key) ) {
            strValue = params.get(key);
        }
        if ( strValue == null || strValue.equals("") ) {
            return defaultValue;
        } else {
            try {
                // Text such as "12a" or " 5" fails here, is recorded to Crashlytics and gives
                // defaultValue.
                return Integer.parseInt(strValue);
            }
            catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return defaultValue;
    }

    public static JSONObject parseStringToJsonObject(String jsonString) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Null when the text is not valid JSON, so callers must check before use.
        return jsonObject;
    }

    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // The byte is sign-extended to int before the shift, so the mask is needed: byte 0xAF
            // becomes 0xFFFFFFAF, shifts to 0x0FFFFFFA and masks to 10, written as "a".
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            // Runs exactly twice, high nibble then low, so each byte yields two lowercase digits
            // and 0x0F yields "0f".
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) :
                        (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String SHA1(String text) {
        String sha1 = null;
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-1");
            byte[] sha1hash;
            // ISO-8859-1 maps each char below 256 to one byte; other characters become '?' before
            // hashing.
            byte[] textBytes = text.getBytes(StandardCharsets.ISO_8859_1);
            md.update(textBytes, 0, textBytes.length);
            sha1hash = md.digest();
            sha1 = convertToHex(sha1hash).toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return sha1;
    }

}
