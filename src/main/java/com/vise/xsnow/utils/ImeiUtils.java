/*
 * Normalizes and screens device identifier strings. getAvailImei cuts an over-long value down to a
 * fixed 19-character window. isValidImei rejects values shorter than seven characters, values made
 * entirely of one repeated character and values that exactly equal a sequential 123456789A…
 * pattern.
 */
package com.vise.xsnow.utils;

import android.text.TextUtils;

import com.vise.xsnow.log.MGLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ImeiUtils {

    /**
     * A string longer than 19 chars keeps indexes 1 to 19, so it drops its first char and
     * everything after index 19. For example, a 21-char value loses its first and last chars. null
     * and shorter strings pass through unchanged.
     */
    public static String getAvailImei(String imei) {
        MGLogger.D("getAvailImei start imei=" + imei);
        if (imei != null && imei.length() > 19) {
            imei = imei.substring(1, 20);
        }
        MGLogger.D("getAvailImei end imei=" + imei);
        return imei;
    }

    public static boolean isValidImei(final String imei) {
        // null, empty and any value under 7 chars are rejected before the pattern checks.
        if (TextUtils.isEmpty(imei) || imei.length() < 7) return false;
        List<String> excludes = new ArrayList<>();
        // Pattern.matches must match the whole string, so each ^X{1,30} entry rejects only a value
        // made entirely of one digit or letter, up to 30 long. For example, 0000000 fails but
        // 0000001 passes.
        excludes.add("^0{1,30}");
        excludes.add("^1{1,30}");
        excludes.add("^2{1,30}");
        excludes.add("^3{1,30}");
        excludes.add("^4{1,30}");
        excludes.add("^5{1,30}");
        excludes.add("^6{1,30}");
        excludes.add("^7{1,30}");
        excludes.add("^8{1,30}");
        excludes.add("^9{1,30}");
        excludes.add("^A{1,30}");
        excludes.add("^B{1,30}");
        excludes.add("^C{1,30}");
        excludes.add("^D{1,30}");
        excludes.add("^E{1,30}");
        excludes.add("^F{1,30}");
        excludes.add("^G{1,30}");
        excludes.add("^H{1,30}");
        excludes.add("^I{1,30}");
        excludes.add("^J{1,30}");
        excludes.add("^K{1,30}");
        excludes.add("^L{1,30}");
        excludes.add("^M{1,30}");
        excludes.add("^N{1,30}");
        excludes.add("^O{1,30}");
        excludes.add("^P{1,30}");
        excludes.add("^Q{1,30}");
        excludes.add("^R{1,30}");
        excludes.add("^S{1,30}");
        excludes.add("^T{1,30}");
        excludes.add("^U{1,30}");
        excludes.add("^V{1,30}");
        excludes.add("^W{1,30}");
        excludes.add("^X{1,30}");
        excludes.add("^Y{1,30}");
        excludes.add("^Z{1,30}");
        // These entries reject only exact sequential values of 10 to 26 chars. Shorter runs such
        // as 1234567 are not in the list and pass.
        excludes.add("123456789A");
        excludes.add("123456789AB");
        excludes.add("123456789ABC");
        excludes.add("123456789ABCD");
        excludes.add("123456789ABCDE");
        excludes.add("123456789ABCDEF");
        excludes.add("123456789ABCDEFG");
        excludes.add("123456789ABCDEFGH");
        excludes.add("123456789ABCDEFGHI");
        excludes.add("123456789ABCDEFGHIJ");
        excludes.add("123456789ABCDEFGHIJK");
        excludes.add("123456789ABCDEFGHIJKL");
        excludes.add("123456789ABCDEFGHIJKLM");
        excludes.add("123456789ABCDEFGHIJKLMN");
        excludes.add("123456789ABCDEFGHIJKLMNO");
        excludes.add("123456789ABCDEFGHIJKLMNOP");
        excludes.add("123456789ABCDEFGHIJKLMNOPQ");
        for (String exclude : excludes) {
            // Upper-casing makes the letter checks case-insensitive, so aaaaaaa is rejected too.
            // The patterns are compiled again on every call.
            if (Pattern.matches(exclude, imei.toUpperCase())) {
                return false;
            }
        }
        return true;
    }

}
