/*
 * Holds call-log entries for one number that share a key, plus that number's blocked flag; contact
 * stays null until the loading task sets it.
 */
package app.calllog.list;

import app.callerid.lookup.CallerInfo;

import com.galsatro.callerid.ui.data.CallLogCall;

import java.util.ArrayList;

public class CallGroup {
    public final String number;
    public CallerInfo contact;
    public final boolean blocked;
    public final ArrayList<CallLogCall> calls = new ArrayList<>();

    public CallGroup(String number, boolean blocked, CallLogCall firstCall) {
        this.number = number;
        this.blocked = blocked;
        calls.add(firstCall);
    }
}
