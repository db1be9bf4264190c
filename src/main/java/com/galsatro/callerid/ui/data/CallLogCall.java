package com.galsatro.callerid.ui.data;

import android.database.Cursor;
import android.provider.CallLog;

import java.util.Calendar;

/**
 * One row of the call log (content://call_log/calls), read from a cursor queried with PROJECTION.
 */
public class CallLogCall {
    public static final String[] PROJECTION = {
            CallLog.Calls.NUMBER,
            CallLog.Calls.DATE,
            CallLog.Calls.TYPE,
            CallLog.Calls.DURATION
    };

    public final String number;
    // Milliseconds since the epoch
    public final long date;
    // One of the CallLog.Calls.*_TYPE values
    public final int type;
    // Seconds
    public final long duration;

    /**
     * Reads the cursor's current row, in PROJECTION order.
     */
    public CallLogCall(Cursor cursor) {
        number = cursor.getString(0);
        date = cursor.getLong(1);
        type = cursor.getInt(2);
        duration = cursor.getLong(3);
    }

    /**
     * The same value for every call on one local calendar day, so a change of key starts a new
     * date header.
     */
    public Object getKey() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }
}
