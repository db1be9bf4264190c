/*
 * Robolectric tests of BlockedNumberManager under a US SIM country. Numbers typed in different
 * forms are stored as one E.164 entry. Listeners hear each change with the number exactly as it
 * was passed in. A second manager built on the same application sees the same stored set.
 */
package app.data.blocked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.galsatro.callerid.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlockedNumberManagerTest {
    @Test
    public void blockAndUnblockReachListenersAndStoreE164() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        final List<String> heard = new ArrayList<>();
        // The listener goes on the manager from App, and the store is then fetched with the
        // application context. heard only fills if both calls give the same instance, which the
        // final assertion checks.
        App.getBlockedNumberManager(app).listeners.add(new BlockedNumberManager.Listener() {
            @Override
            public void onNumberChanged(String number, boolean isBlocked) {
                heard.add(number + "=" + isBlocked);
            }
        });
        BlockedNumberManager store = App.getBlockedNumberManager(app.getApplicationContext());

        // "(201) 555-0123" is stored as "+12015550123". It matches other spellings of that number,
        // but not a different number.
        store.addBlockedNumber("(201) 555-0123");
        assertTrue(store.isBlocked("+1 201-555-0123"));
        assertFalse(store.isBlocked("201-555-0199"));
        assertEquals(Collections.singleton("+12015550123"), store.getBlockedNumbers());

        store.removeBlockedNumber("201-555-0123");
        assertFalse(store.isBlocked("(201) 555-0123"));
        assertTrue(store.getBlockedNumbers().isEmpty());
        // Listeners get the number as passed, not its stored form, with true for an add and false
        // for a remove.
        assertEquals(Arrays.asList("(201) 555-0123=true", "201-555-0123=false"), heard);
    }

    @Test
    public void blockingTwiceIsUndoneByOneUnblockAndSurvivesANewStore() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        BlockedNumberManager store = App.getBlockedNumberManager(app);
        // "2015550123" and "+12015550123" are the same number, so three adds leave two entries.
        store.addBlockedNumber("2015550123");
        store.addBlockedNumber("+12015550123");
        store.addBlockedNumber("2015550155");
        assertEquals(2, store.getBlockedNumbers().size());
        // A new BlockedNumberManager reads the stored set, showing the block persists.
        assertTrue(new BlockedNumberManager(app).isBlocked("201 555 0155"));

        // A single removal clears the number even though it was added twice.
        store.removeBlockedNumber("2015550123");
        assertFalse(store.isBlocked("2015550123"));
        assertEquals(Collections.singleton("+12015550155"), new BlockedNumberManager(app).getBlockedNumbers());
    }
}
