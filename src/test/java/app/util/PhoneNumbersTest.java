/*
 * Robolectric tests of PhoneNumbers' conversion to E.164 and its validity check. These take their
 * region from the SIM country and, when that is empty, from the default locale.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumbersTest {
    @Test
    public void toE164UsesSimCountryAndKeepsUnparseableInput() {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow TelephonyManager reports us, so national numbers gain the +1 prefix.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");

        assertEquals("+12015550123", PhoneNumbers.toE164(context, "(201) 555-0123"));
        // Input that cannot be parsed comes back unchanged.
        assertEquals("not a number", PhoneNumbers.toE164(context, "not a number"));
        assertTrue(PhoneNumbers.isValidNumber(context, "201-555-0123"));
        // Three digits are too few for a US number.
        assertFalse(PhoneNumbers.isValidNumber(context, "123"));
    }

    @Test
    public void withoutSimCountryTheLocaleCountryIsUsed() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("");
        Locale locale = Locale.getDefault();
        // The default locale is process-wide, so it is restored in finally to keep other tests
        // unaffected.
        Locale.setDefault(Locale.US);
        try {
            assertEquals("+12125550142", PhoneNumbers.toE164(context, "(212) 555-0142"));
            assertTrue(PhoneNumbers.isValidNumber(context, "212-555-0142"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
