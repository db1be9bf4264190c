/*
 * Marks the given intent as a phone-idle event by setting its Event extra.
 */
package app.callevents;

import android.content.Intent;

import app.util.IntentHandler;

public class PhoneIdleEvent implements IntentHandler {
    @Override
    public void handle(Intent intent) {
        intent.putExtra("Event", "PhoneIdle");
    }
}
