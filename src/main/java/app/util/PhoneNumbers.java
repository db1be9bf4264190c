/*
 * Normalizes, formats, validates and compares phone numbers, caching the normalize, E.164 and
 * compare results in three static maps keyed by the input strings. Each map is guarded by
 * synchronizing on itself, and the lock is not held while a value is computed. The library's
 * PhoneNumberUtil is created lazily, once, under the class lock, by whichever of toE164 or
 * isValidNumber runs first. Cache entries are never removed.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import io.michaelrocks.libphonenumber.android.NumberParseException;

import java.util.HashMap;
import java.util.Locale;

public class PhoneNumbers {
    public static final HashMap<String, String> normalizedCache = new HashMap<>();
    public static final HashMap<String, String> formattedCache = new HashMap<>();
    public static final HashMap<String, Boolean> compareCache = new HashMap<>();

    /**
     * Empty or null input is returned unchanged and is not cached.
     */
    public static String normalizeNumber(String number) {
        if (TextUtils.isEmpty(number))
            return number;

        synchronized (normalizedCache) {
            String normalizedNumber = normalizedCache.get(number);
            if (normalizedNumber != null)
                return normalizedNumber;
        }

        String normalizedNumber;
        // From Lollipop on, the platform normalizer is used. On older versions the loop below
        // keeps digits as ASCII, keeps '+' only as the first kept character and drops everything
        // else: "+1 (555) 010-9999" becomes "+15550109999" and "1+2" becomes "12".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            normalizedNumber = PhoneNumberUtils.normalizeNumber(number);
        } else {
            StringBuilder sb = new StringBuilder();
            int len = number.length();
            for (int i = 0; i < len; i++) {
                char c = number.charAt(i);
                // Character.digit() supports ASCII and Unicode digits (fullwidth, Arabic-Indic, etc.)
                int digit = Character.digit(c, 10);
                if (digit != -1) {
                    sb.append(digit);
                } else if (sb.length() == 0 && c == '+') {
                    sb.append(c);
                } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                    // At the first letter, the whole original string is rewritten with keypad
                    // digits and normalized again: "1-800-ABC" becomes "1-800-222" and then
                    // "1800222". The recursive call caches that result under the converted string,
                    // and this call returns it without caching it under the original.
                    return normalizeNumber(PhoneNumberUtils.convertKeypadLettersToDigits(number));
                }
            }
            normalizedNumber = sb.toString();
        }

        synchronized (normalizedCache) {
            normalizedCache.put(number, normalizedNumber);
        }

        return normalizedNumber;
    }

    /**
     * Formatting is not cached. From Lollipop on, the locale's country is passed as the default
     * region; older versions use the single-argument platform formatter.
     */
    public static String formatNumber(String number) {
        if (TextUtils.isEmpty(number))
            return number;

        String defaultCountry = Locale.getDefault().getCountry();

        String formattedPhone;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            formattedPhone = PhoneNumberUtils.formatNumber(number, defaultCountry);
        } else {
            formattedPhone = PhoneNumberUtils.formatNumber(number);
        }

        return formattedPhone;
    }

    public static PhoneNumberUtil phoneNumberUtil = null;

    /**
     * Converts to E.164, taking the SIM country, or else the locale country, as the region for
     * numbers written without a leading '+'. A number that can't be parsed is returned as given,
     * and that raw string is cached as its own result, so the parse is not tried again.
     */
    public static String toE164(Context context, String rawPhoneNumber) {
        if (TextUtils.isEmpty(rawPhoneNumber))
            return rawPhoneNumber;

        String e164 = null;
        synchronized (formattedCache) {
            e164 = formattedCache.get(rawPhoneNumber);
            if (e164 != null)
                return e164;
        }

        synchronized (PhoneNumbers.class) {
            if (phoneNumberUtil == null)
                phoneNumberUtil = PhoneNumberUtil.createInstance(context.getApplicationContext());
        }

        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = (telephonyManager != null ? telephonyManager.getSimCountryIso() : null);
            // Falls back to the locale country when no TelephonyManager or no SIM country exists.
            if (TextUtils.isEmpty(countryCode))
                countryCode = Locale.getDefault().getCountry();

            // ISO country codes are uppercased for the parser, so a SIM value such as "us" becomes
            // "US".
            final Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(rawPhoneNumber, countryCode.toUpperCase(Locale.ROOT));
            e164 = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        catch(NumberParseException ex)
        {
            e164 = rawPhoneNumber;
        }

        synchronized (formattedCache) {
            formattedCache.put(rawPhoneNumber, e164);
        }

        return e164;
    }

    /**
     * Uses the same region choice and parsing as toE164 but is not cached; empty input or a parse
     * failure gives false.
     */
    public static boolean isValidNumber(Context context, String rawPhoneNumber) {
        if (TextUtils.isEmpty(rawPhoneNumber))
            return false;

        synchronized (PhoneNumbers.class) {
            if (phoneNumberUtil == null)
                phoneNumberUtil = PhoneNumberUtil.createInstance(context.getApplicationContext());
        }

        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = (telephonyManager != null ? telephonyManager.getSimCountryIso() : null);
            if (TextUtils.isEmpty(countryCode))
                countryCode = Locale.getDefault().getCountry();

            final Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(rawPhoneNumber, countryCode.toUpperCase(Locale.ROOT));
            return phoneNumberUtil.isValidNumber(phoneNumber);
        }
        catch(NumberParseException ex)
        {
            return false;
        }
    }

    /**
     * Two empty numbers match, and exactly one empty number gives false. The cache key joins both
     * inputs with "CMP", so ("1","2") and ("2","1") are cached as separate entries.
     */
    public static boolean numbersMatch(Context context, String number1, String number2) {
        boolean isNull1 = (TextUtils.isEmpty(number1));
        boolean isNull2 = (TextUtils.isEmpty(number2));

        if (isNull1 && isNull2)
            return true;

        if (isNull1 || isNull2)
            return false;

        final String key = number1 + "CMP" + number2;

        synchronized (compareCache) {
            Boolean same = compareCache.get(key);
            if (same != null)
                return same;
        }

        // The match itself is decided by the platform comparison for the given context.
        boolean same = PhoneNumberUtils.compare(context, number1, number2);
        synchronized (compareCache) {
            compareCache.put(key, same);
        }

        return same;
    }

    public static String voicemailNumber = null;
}
