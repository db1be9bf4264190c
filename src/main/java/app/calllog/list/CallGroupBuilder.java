/*
 * Turns call-log entries, fed in cursor order, into a flat list of header strings and CallGroup
 * rows. The loading task creates one builder per load and sizes the list with reserveCapacity. It
 * then passes every call to addCall, which uses currentGroup to decide whether the next call joins
 * the last group.
 */
package app.calllog.list;

import android.text.format.DateUtils;

import app.util.PhoneNumbers;

import com.galsatro.callerid.ui.data.CallLogCall;

import java.util.ArrayList;
import java.util.Set;

public class CallGroupBuilder {
    public final CallLogAdapter.LoadCallsTask task;
    public final ArrayList groups;
    public final Set blockedNumbers;
    public CallGroup currentGroup;

    public CallGroupBuilder(CallLogAdapter.LoadCallsTask task, ArrayList groups, Set blockedNumbers) {
        this.task = task;
        this.groups = groups;
        this.blockedNumbers = blockedNumbers;
        this.currentGroup = null;
    }

    /**
     * A call joins the current group only when its number matches and its key equals the key of
     * the group's first call. A key change drops the current group and adds a relative-date header
     * before the new group. A number change with the same key starts a new group without a header.
     */
    public void addCall(CallLogCall call) {
        CallGroup group = currentGroup;
        if (group != null && PhoneNumbers.numbersMatch(task.adapter.context, group.number, call.number) && group.calls.get(0).getKey().equals(call.getKey())) {
            group.calls.add(call);
        }else {
            if (group != null && !group.calls.get(0).getKey().equals(call.getKey()))
                group = currentGroup = null;
            if (group == null) {
                CharSequence dateString = DateUtils.getRelativeTimeSpanString(call.date, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, 0);
                groups.add(dateString.toString());
            }
            String normalizedNumber = PhoneNumbers.normalizeNumber(call.number);
            // The group stores the normalized number; blocked is checked against its E.164 form.
            currentGroup = new CallGroup(normalizedNumber, blockedNumbers.contains(PhoneNumbers.toE164(task.adapter.context, normalizedNumber)), call);
            groups.add(currentGroup);
        }
    }

    public void reserveCapacity(int capacity) {
        groups.ensureCapacity(capacity);
    }

    public boolean isTaskCancelled() {
        return task.isCancelled();
    }
}
