/*
 * Marks the given intent as a call-begin event by setting its Event extra to PhoneCallBegin.
 */
package app.callevents;

import android.content.Intent;

import app.util.IntentHandler;

public class PhoneCallBeginEvent implements IntentHandler {
    @Override
    public void handle(Intent intent) {
        intent.putExtra("Event", "PhoneCallBegin");
    }
}
