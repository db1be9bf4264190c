/*
 * Marks the given intent as an incoming-call event, storing the value given at construction under
 * the Param extra; an existing Event or Param extra is overwritten.
 */
package app.callevents;

import android.content.Intent;

import app.util.IntentHandler;

public class PhoneIncomingEvent implements IntentHandler {
    public final String param;

    public PhoneIncomingEvent(String param) {
        this.param = param;
    }

    @Override
    public void handle(Intent intent) {
        intent.putExtra("Event", "PhoneIncoming");
        intent.putExtra("Param", param);
    }
}
