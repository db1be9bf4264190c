/*
 * Converts the names of three enums to compact int codes and back. A code is the constant's
 * ordinal plus one, and 0 stands for null. The parse methods compare a name against each constant
 * in declaration order and throw IllegalArgumentException for names they do not know. The lookup
 * methods turn a code into a name, an auth error message, an event name or a yes/no property. Each
 * lookup throws a NullPointerException through throw null for any code outside its range, 0
 * included. fromThrowable runs the auth-error parse and falls back to the unknown-error code 37,
 * which authErrorMessage turns into text.
 */
package app.solver;

import b.a.p;
import b.a.z.a0;

import com.google.firebase.auth.FirebaseAuthException;

import java.util.HashSet;
import java.util.Objects;

/**
 * Static helpers for enums stored as ints: 0 stands for null and N for the
 * constant with ordinal N - 1.
 */
public class AuthErrorMapper {
    public static int[] switchMap1;
    public static int[] switchMap2;
    public static int[] switchMap3;
    public static int[] switchMap4;
    public static int[] switchMap5;
    public static int[] switchMap6;
    public static int[] switchMap7;
    public static int[] switchMap8;
    public static int[] switchMap9;
    public static int[] switchMap10;
    public static int[] switchMap11;
    public static int[] switchMap12;
    public static int[] switchMap13;
    public static int[] switchMap14;
    public static int[] switchMap15;
    public static int[] switchMap16;
    public static int[] switchMap17;
    public static int[] switchMap18;
    public static int[] switchMap19;
    public static int[] switchMap20;
    public static int[] switchMap21;
    public static int[] switchMap22;
    public static int[] switchMap23;
    public static int[] switchMap24;
    public static int[] switchMap25;
    public static int[] switchMap26;
    public static int[] switchMap27;
    public static int[] switchMap28;
    public static int[] switchMap29;
    public static int[] switchMap30;
    public static int[] switchMap31;
    public static int[] switchMap32;
    public static int[] switchMap33;

    /**
     * Reads the string held in the exception's l field and parses it with
     * firebaseAuthErrorValueOf. Only IllegalArgumentException is caught, so an unrecognized name
     * gives 37. A null string still fails with the NullPointerException thrown by requireNonNull
     * in the parser.
     */
    public static int fromThrowable(FirebaseAuthException exception) {
        try {
            return firebaseAuthErrorValueOf(exception.l);
        } catch (IllegalArgumentException e) {
            // the error code can't be mapped to any of the known errors
            return 37;
        }
    }

    /**
     * Passes the name straight to parseFirebaseAuthError, so codes and exceptions are identical;
     * for example "ERROR_USER_DISABLED" gives 11.
     */
    public static int firebaseAuthErrorValueOf(String name) {
        return parseFirebaseAuthError(name);
    }

    /**
     * Passes the name straight to parseCompaction; "AUTO" gives 1 and "NUMERIC" gives 4.
     */
    public static int compactionValueOf(String name) {
        return parseCompaction(name);
    }

    /**
     * Adds the int in b.a.b_2.i_3 to the zero-based ordinal of value. a0.h() runs first, so a 0
     * code throws from ordinal only after that call has already happened.
     */
    public static final int offsetOrdinal(int value) {
        // reading the field makes sure b.a.b_2 is initialized before the check below
        HashSet<p> loaded = b.a.b_2.a_4;
        a0.h();
        // Java reads i_3 before it calls ordinal. With i_3 equal to 10 and value 3, ordinal gives
        // 2 and the result is 12.
        return b.a.b_2.i_3 + ordinal(value);
    }

    /**
     * Checks only the first code for null (0) and then tests plain equality. The second code is
     * not checked, so isSame(2, 0) returns false while isSame(0, 2) throws.
     */
    public static boolean isSame(int value, int other) {
        if (value == 0) {
            // throw null raises a NullPointerException, the same outcome every lookup here uses
            // for a code it does not cover.
            throw null;
        }
        return value == other;
    }

    /**
     * Undoes the plus-one encoding: code 5 gives ordinal 4. Code 0 throws instead of returning -1.
     * Values above the range are not checked, so 100 gives 99.
     */
    public static int ordinal(int value) {
        if (value == 0) {
            throw null;
        }
        return value - 1;
    }

    /**
     * Passes the name straight to parseLoginBehavior; "WEB_ONLY" gives 4.
     */
    public static int loginBehaviorValueOf(String name) {
        return parseLoginBehavior(name);
    }

    /**
     * Inverse of parseLoginBehavior for codes 1 to 7. For example, "WEB_ONLY" parses to 4, and 4
     * returns "WEB_ONLY" here.
     */
    public static String loginBehaviorName(int value) {
        if (value == 1) {
            return "NATIVE_WITH_FALLBACK";
        }
        if (value == 2) {
            return "NATIVE_ONLY";
        }
        if (value == 3) {
            return "KATANA_ONLY";
        }
        if (value == 4) {
            return "WEB_ONLY";
        }
        if (value == 5) {
            return "WEB_VIEW_ONLY";
        }
        if (value == 6) {
            return "DIALOG_ONLY";
        }
        // Any value other than 1 to 7, including 0 and negatives, reaches this check and throws.
        if (value != 7) {
            throw null;
        }
        return "DEVICE_AUTH";
    }

    /**
     * True for codes 1, 4 and 6, which loginBehaviorName gives as NATIVE_WITH_FALLBACK, WEB_ONLY
     * and DIALOG_ONLY. False for 2, 3, 5 and 7, and any other value throws.
     */
    public static boolean isFallbackWebOnlyOrDialog(int value) {
        if (value == 1) {
            return true;
        }
        if (value == 2) {
            return false;
        }
        if (value == 3) {
            return false;
        }
        if (value == 4) {
            return true;
        }
        if (value == 5) {
            return false;
        }
        if (value == 6) {
            return true;
        }
        if (value != 7) {
            throw null;
        }
        return false;
    }

    /**
     * True only for code 7 (DEVICE_AUTH). The six other login-behavior codes return false, and
     * anything outside 1 to 7 throws.
     */
    public static boolean isDeviceAuth(int value) {
        if (value == 1) {
            return false;
        }
        if (value == 2) {
            return false;
        }
        if (value == 3) {
            return false;
        }
        if (value == 4) {
            return false;
        }
        if (value == 5) {
            return false;
        }
        if (value == 6) {
            return false;
        }
        if (value != 7) {
            throw null;
        }
        return true;
    }

    /**
     * True for 1, 2 and 6 (NATIVE_WITH_FALLBACK, NATIVE_ONLY, DIALOG_ONLY). allowsNativeOrDialog
     * gives the same answer for every code, so either can be called.
     */
    public static boolean isNativeOrDialog(int value) {
        if (value == 1) {
            return true;
        }
        if (value == 2) {
            return true;
        }
        if (value == 3) {
            return false;
        }
        if (value == 4) {
            return false;
        }
        if (value == 5) {
            return false;
        }
        if (value == 6) {
            return true;
        }
        if (value != 7) {
            throw null;
        }
        return false;
    }

    /**
     * True only for 1 and 2, the two codes whose names begin with NATIVE. It differs from
     * isNativeOrDialog only at code 6.
     */
    public static boolean isNative(int value) {
        if (value == 1) {
            return true;
        }
        if (value == 2) {
            return true;
        }
        if (value == 3) {
            return false;
        }
        if (value == 4) {
            return false;
        }
        if (value == 5) {
            return false;
        }
        if (value == 6) {
            return false;
        }
        if (value != 7) {
            throw null;
        }
        return false;
    }

    /**
     * Same table as isNativeOrDialog: true for 1, 2 and 6, false for 3, 4, 5 and 7, and it throws
     * for any other value.
     */
    public static boolean allowsNativeOrDialog(int value) {
        if (value == 1) {
            return true;
        }
        if (value == 2) {
            return true;
        }
        if (value == 3) {
            return false;
        }
        if (value == 4) {
            return false;
        }
        if (value == 5) {
            return false;
        }
        if (value == 6) {
            return true;
        }
        if (value != 7) {
            throw null;
        }
        return false;
    }

    /**
     * Accepts the same codes as isNativeOrDialog plus code 3 (KATANA_ONLY), so it is true for 1,
     * 2, 3 and 6.
     */
    public static boolean isNativeKatanaOrDialog(int value) {
        if (value == 1) {
            return true;
        }
        if (value == 2) {
            return true;
        }
        if (value == 3) {
            return true;
        }
        if (value == 4) {
            return false;
        }
        if (value == 5) {
            return false;
        }
        if (value == 6) {
            return true;
        }
        if (value != 7) {
            throw null;
        }
        return false;
    }

    /**
     * True for 1, 4, 5 and 6. Compared with isFallbackWebOnlyOrDialog, it also accepts code 5
     * (WEB_VIEW_ONLY).
     */
    public static boolean isFallbackWebOrDialog(int value) {
        if (value == 1) {
            return true;
        }
        if (value == 2) {
            return false;
        }
        if (value == 3) {
            return false;
        }
        if (value == 4) {
            return true;
        }
        if (value == 5) {
            return true;
        }
        if (value == 6) {
            return true;
        }
        if (value != 7) {
            throw null;
        }
        return false;
    }

    /**
     * Maps an auth-error code to its message, in the order parseFirebaseAuthError assigns codes.
     * For example, "ERROR_WRONG_PASSWORD" parses to 5, which returns the invalid-password text
     * here.
     */
    public static String authErrorMessage(int value) {
        if (value == 1) {
            return "The custom token format is incorrect. Please check the documentation.";
        }
        if (value == 2) {
            return "Invalid configuration. Ensure your app's SHA1 is correct in the Firebase console.";
        }
        if (value == 3) {
            return "The supplied auth credential is malformed or has expired.";
        }
        if (value == 4) {
            return "The email address is badly formatted.";
        }
        if (value == 5) {
            return "The password is invalid or the user does not have a password.";
        }
        if (value == 6) {
            return "The supplied credentials do not correspond to the previously signed in user.";
        }
        if (value == 7) {
            return "This operation is sensitive and requires recent authentication. Log in again before retrying this request.";
        }
        if (value == 8) {
            return "An account already exists with the same email address but different sign-in credentials. Sign in using a provider associated with this email address.";
        }
        if (value == 9) {
            return "The email address is already in use by another account.";
        }
        if (value == 10) {
            return "This credential is already associated with a different user account.";
        }
        if (value == 11) {
            return "The user account has been disabled by an administrator.";
        }
        if (value == 12) {
            return "The user's credential has expired. The user must sign in again.";
        }
        if (value == 13) {
            return "There is no user record corresponding to this identifier. The user may have been deleted.";
        }
        if (value == 14) {
            return "The user's credential is no longer valid. The user must sign in again.";
        }
        if (value == 15) {
            return "This operation is not allowed. Enable the sign-in method in the Authentication tab of the Firebase console";
        }
        if (value == 16) {
            return "We have blocked all requests from this device due to unusual activity. Try again later.";
        }
        if (value == 17) {
            return "The given password is too weak, please choose a stronger password.";
        }
        if (value == 18) {
            return "The out of band code has expired.";
        }
        if (value == 19) {
            return "The out of band code is invalid. This can happen if the code is malformed, expired, or has already been used.";
        }
        if (value == 20) {
            return "The email template corresponding to this action contains invalid characters in its message. Please fix by going to the Auth email templates section in the Firebase Console.";
        }
        if (value == 21) {
            return "The email corresponding to this action failed to send as the provided recipient email address is invalid.";
        }
        if (value == 22) {
            return "The email template corresponding to this action contains an invalid sender email or name. Please fix by going to the Auth email templates section in the Firebase Console.";
        }
        if (value == 23) {
            return "An email address must be provided.";
        }
        if (value == 24) {
            return "A password must be provided.";
        }
        if (value == 25) {
            return "To send verification codes, provide a phone number for the recipient.";
        }
        if (value == 26) {
            return "The format of the phone number provided is incorrect. Please enter the phone number in a format that can be parsed into E.164 format. E.164 phone numbers are written in the format [+][country code][subscriber number including area code].";
        }
        if (value == 27) {
            return "The phone auth credential was created with an empty sms verification code";
        }
        if (value == 28) {
            return "The sms verification code used to create the phone auth credential is invalid. Please resend the verification code sms and be sure use the verification code provided by the user.";
        }
        if (value == 29) {
            return "The phone auth credential was created with an empty verification ID";
        }
        if (value == 30) {
            return "The verification ID used to create the phone auth credential is invalid.";
        }
        if (value == 31) {
            return "An error occurred during authentication using the PhoneAuthCredential. Please retry authentication.";
        }
        if (value == 32) {
            return "The sms code has expired. Please re-send the verification code to try again.";
        }
        if (value == 33) {
            return "The sms quota for this project has been exceeded.";
        }
        if (value == 34) {
            return "This app is not authorized to use Firebase Authentication. Please verify that the correct package name and SHA-1 are configured in the Firebase Console.";
        }
        if (value == 35) {
            return "The API that you are calling is not available on devices without Google Play Services.";
        }
        if (value == 36) {
            return "The web operation was canceled by the user";
        }
        // 37 is the unknown-error code that fromThrowable falls back to. Any value below 1 or
        // above 37 throws here.
        if (value != 37) {
            throw null;
        }
        return "An unknown error occurred.";
    }

    /**
     * Maps codes 1 to 32 to fixed event name strings, each starting with cc_; for example 6 gives
     * "cc_main_ui_shown". No parse method in this class produces these codes.
     */
    public static String eventName(int value) {
        if (value == 1) {
            return "cc_app_launch";
        }
        if (value == 2) {
            return "cc_app_rating";
        }
        if (value == 3) {
            return "cc_cpm_not_found";
        }
        if (value == 4) {
            return "cc_goto_review";
        }
        if (value == 5) {
            return "cc_install_referrer";
        }
        if (value == 6) {
            return "cc_main_ui_shown";
        }
        if (value == 7) {
            return "cc_query_incall";
        }
        if (value == 8) {
            return "cc_query_search";
        }
        if (value == 9) {
            return "cc_report_view_opened";
        }
        if (value == 10) {
            return "cc_report_view_posted";
        }
        if (value == 11) {
            return "cc_report_view_deleted";
        }
        if (value == 12) {
            return "cc_report_view_updated";
        }
        if (value == 13) {
            return "cc_tutorial_start";
        }
        if (value == 14) {
            return "cc_tutorial_stage_done";
        }
        if (value == 15) {
            return "cc_tutorial_signin_consent";
        }
        if (value == 16) {
            return "cc_tutorial_signin_phone";
        }
        if (value == 17) {
            return "cc_tutorial_signin_sms";
        }
        if (value == 18) {
            return "cc_tutorial_signin_resend";
        }
        if (value == 19) {
            return "cc_nconnect_shown";
        }
        if (value == 20) {
            return "cc_nconnect_approved";
        }
        if (value == 21) {
            return "cc_nconnect_rejected";
        }
        if (value == 22) {
            return "cc_nconnect_attempt_success";
        }
        if (value == 23) {
            return "cc_nconnect_attempt_pack_failure";
        }
        if (value == 24) {
            return "cc_nconnect_attempt_send_failure";
        }
        if (value == 25) {
            return "cc_nconnectpic_attempt_success";
        }
        if (value == 26) {
            return "cc_nconnectpic_attempt_pack_failure";
        }
        if (value == 27) {
            return "cc_nconnectpic_attempt_send_failure";
        }
        if (value == 28) {
            return "cc_ndisconnect_attempt_success";
        }
        if (value == 29) {
            return "cc_ndisconnect_attempt_failed";
        }
        if (value == 30) {
            return "cc_nconnect_settings_enabled";
        }
        if (value == 31) {
            return "cc_nconnect_settings_disabled";
        }
        // 32 is the last event code, so 0, negatives and anything above 32 throw a
        // NullPointerException.
        if (value != 32) {
            throw null;
        }
        return "cc_day_retention_confirmed";
    }

    /**
     * Returns the code unchanged when it is 1 to 4 and throws otherwise, so it works as a range
     * check. The range matches the compaction codes from parseCompaction; for example "BYTE" gives
     * 3, which passes through as 3.
     */
    public static int checkedOfFour(int value) {
        if (value == 1) {
            return 1;
        }
        if (value == 2) {
            return 2;
        }
        if (value == 3) {
            return 3;
        }
        if (value != 4) {
            throw null;
        }
        return 4;
    }

    /**
     * Splits a five-code range: 1 to 3 give false and 4 and 5 give true. 0 and anything above 5
     * throw.
     */
    public static boolean isFourthOrFifth(int value) {
        if (value == 1) {
            return false;
        }
        if (value == 2) {
            return false;
        }
        if (value == 3) {
            return false;
        }
        if (value == 4) {
            return true;
        }
        if (value != 5) {
            throw null;
        }
        return true;
    }

    /**
     * Compares the name against each known constant in order, using exact, case-sensitive equals,
     * and returns its 1-based position. "ERROR_INVALID_EMAIL" is the fourth check and gives 4. A
     * lowercase or padded name matches nothing and reaches the exception at the end.
     */
    public static int parseFirebaseAuthError(String name) {
        // A null name fails here, before any comparison, with a NullPointerException carrying
        // "Name is null". fromThrowable does not catch this exception.
        Objects.requireNonNull(name, "Name is null");
        if (name.equals("ERROR_INVALID_CUSTOM_TOKEN")) {
            return 1;
        }
        if (name.equals("ERROR_CUSTOM_TOKEN_MISMATCH")) {
            return 2;
        }
        if (name.equals("ERROR_INVALID_CREDENTIAL")) {
            return 3;
        }
        if (name.equals("ERROR_INVALID_EMAIL")) {
            return 4;
        }
        if (name.equals("ERROR_WRONG_PASSWORD")) {
            return 5;
        }
        if (name.equals("ERROR_USER_MISMATCH")) {
            return 6;
        }
        if (name.equals("ERROR_REQUIRES_RECENT_LOGIN")) {
            return 7;
        }
        if (name.equals("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL")) {
            return 8;
        }
        if (name.equals("ERROR_EMAIL_ALREADY_IN_USE")) {
            return 9;
        }
        if (name.equals("ERROR_CREDENTIAL_ALREADY_IN_USE")) {
            return 10;
        }
        if (name.equals("ERROR_USER_DISABLED")) {
            return 11;
        }
        if (name.equals("ERROR_USER_TOKEN_EXPIRED")) {
            return 12;
        }
        if (name.equals("ERROR_USER_NOT_FOUND")) {
            return 13;
        }
        if (name.equals("ERROR_INVALID_USER_TOKEN")) {
            return 14;
        }
        if (name.equals("ERROR_OPERATION_NOT_ALLOWED")) {
            return 15;
        }
        if (name.equals("ERROR_TOO_MANY_REQUESTS")) {
            return 16;
        }
        if (name.equals("ERROR_WEAK_PASSWORD")) {
            return 17;
        }
        if (name.equals("ERROR_EXPIRED_ACTION_CODE")) {
            return 18;
        }
        if (name.equals("ERROR_INVALID_ACTION_CODE")) {
            return 19;
        }
        if (name.equals("ERROR_INVALID_MESSAGE_PAYLOAD")) {
            return 20;
        }
        if (name.equals("ERROR_INVALID_RECIPIENT_EMAIL")) {
            return 21;
        }
        if (name.equals("ERROR_INVALID_SENDER")) {
            return 22;
        }
        if (name.equals("ERROR_MISSING_EMAIL")) {
            return 23;
        }
        if (name.equals("ERROR_MISSING_PASSWORD")) {
            return 24;
        }
        if (name.equals("ERROR_MISSING_PHONE_NUMBER")) {
            return 25;
        }
        if (name.equals("ERROR_INVALID_PHONE_NUMBER")) {
            return 26;
        }
        if (name.equals("ERROR_MISSING_VERIFICATION_CODE")) {
            return 27;
        }
        if (name.equals("ERROR_INVALID_VERIFICATION_CODE")) {
            return 28;
        }
        if (name.equals("ERROR_MISSING_VERIFICATION_ID")) {
            return 29;
        }
        if (name.equals("ERROR_INVALID_VERIFICATION_ID")) {
            return 30;
        }
        if (name.equals("ERROR_RETRY_PHONE_AUTH")) {
            return 31;
        }
        if (name.equals("ERROR_SESSION_EXPIRED")) {
            return 32;
        }
        if (name.equals("ERROR_QUOTA_EXCEEDED")) {
            return 33;
        }
        if (name.equals("ERROR_APP_NOT_AUTHORIZED")) {
            return 34;
        }
        if (name.equals("ERROR_API_NOT_AVAILABLE")) {
            return 35;
        }
        if (name.equals("ERROR_WEB_CONTEXT_CANCELED")) {
            return 36;
        }
        // ERROR_UNKNOWN is the last constant. Its code 37 is also what fromThrowable returns for
        // names this chain rejects, so the code alone cannot tell an explicit unknown apart from
        // an unmatched name.
        if (!name.equals("ERROR_UNKNOWN")) {
            // The message follows the Enum.valueOf wording: the full enum class name, a dot, then
            // the rejected name.
            throw new IllegalArgumentException("No enum constant com.example.callerid.ui.activities.tutorial.signin.util.FirebaseAuthError."
                    .concat(name));
        }
        return 37;
    }

    /**
     * Uses the same scheme for the seven login behaviors: "NATIVE_WITH_FALLBACK" is 1 and
     * "DEVICE_AUTH" is 7. These are the codes that loginBehaviorName and the predicates above
     * take.
     */
    public static int parseLoginBehavior(String name) {
        Objects.requireNonNull(name, "Name is null");
        if (name.equals("NATIVE_WITH_FALLBACK")) {
            return 1;
        }
        if (name.equals("NATIVE_ONLY")) {
            return 2;
        }
        if (name.equals("KATANA_ONLY")) {
            return 3;
        }
        if (name.equals("WEB_ONLY")) {
            return 4;
        }
        if (name.equals("WEB_VIEW_ONLY")) {
            return 5;
        }
        if (name.equals("DIALOG_ONLY")) {
            return 6;
        }
        // Names outside the seven fail here; a null name has already failed at requireNonNull.
        if (!name.equals("DEVICE_AUTH")) {
            throw new IllegalArgumentException("No enum constant com.facebook.login.LoginBehavior.".concat(name));
        }
        return 7;
    }

    /**
     * Parses the four compaction names to 1 to 4 in the order AUTO, TEXT, BYTE, NUMERIC. A null
     * name throws NullPointerException and an unknown one throws IllegalArgumentException.
     */
    public static int parseCompaction(String name) {
        Objects.requireNonNull(name, "Name is null");
        if (name.equals("AUTO")) {
            return 1;
        }
        if (name.equals("TEXT")) {
            return 2;
        }
        if (name.equals("BYTE")) {
            return 3;
        }
        // NUMERIC is the last check, so any other non-null string, the empty string included,
        // throws here.
        if (!name.equals("NUMERIC")) {
            throw new IllegalArgumentException("No enum constant com.google.zxing.pdf417.encoder.Compaction.".concat(name));
        }
        return 4;
    }
}
