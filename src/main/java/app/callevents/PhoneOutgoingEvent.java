/*
 * Marks the given intent as an outgoing-call event, storing the value given at construction under
 * the Param extra; an existing Event or Param extra is overwritten.
 */
package app.callevents;

import android.content.Intent;

import app.util.IntentHandler;

public class PhoneOutgoingEvent implements IntentHandler {
    public final String param;

    public PhoneOutgoingEvent(String param) {
        this.param = param;
    }

    @Override
    public void handle(Intent intent) {
        intent.putExtra("Event", "PhoneOutgoing");
        intent.putExtra("Param", param);
    }
}
