/*
 * Builds the rows for CallerAdapter off the main thread. It reads the whole system call log, keeps
 * only calls whose number, normalized to E.164, is in the blocked set, and groups those calls by
 * number. It then makes one row per blocked number with its cached caller info and sorts the rows
 * by display name. onPreExecute shows the progress view first; onPostExecute replaces the
 * adapter's items, resets the checked set to the rows' numbers and updates the progress and empty
 * views.
 */
package app.calllog.list;

import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.View;

import app.callerid.lookup.CallerInfo;
import app.util.PhoneNumbers;

import com.galsatro.callerid.ui.data.CallLogCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * Gets blocked caller info and phone numbers asynchronously
 */
public class LoadCallLogTask extends AsyncTask<Void, Void, ArrayList<CallerAdapter.ContactRow> > {
    public final CallerAdapter adapter;

    public LoadCallLogTask(CallerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected ArrayList<CallerAdapter.ContactRow> doInBackground(Void... aVoid) {
        Set<String> phones = adapter.blockedNumbers.getBlockedNumbers();
        HashMap<String, ArrayList<CallLogCall>> calls = new HashMap<>();

        // Run queries
        Cursor cursor = adapter.context.getContentResolver().
                query(CallLog.Calls.CONTENT_URI,
                        CallLogCall.PROJECTION,
                        null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
        if (cursor != null) {
            cursor.getCount();

            if (cursor.moveToFirst()) {
                do {
                    CallLogCall entry = new CallLogCall(cursor);
                    // Log entries without a number cannot be matched, so they are skipped.
                    if (TextUtils.isEmpty(entry.number))
                        continue;

                    // Normalizing lets a logged number in local format match the E.164 form held
                    // in the blocked set; entries whose normalized form is not blocked are
                    // dropped.
                    String normalizedNumber = PhoneNumbers.toE164(adapter.context, entry.number);
                    if (!phones.contains(normalizedNumber))
                        continue;

                    // Groups calls by normalized number. The cursor uses the default call-log sort
                    // order, so each list keeps that order.
                    ArrayList<CallLogCall> callList = calls.get(normalizedNumber);
                    if (callList == null) {
                        callList = new ArrayList<>();
                        calls.put(normalizedNumber, callList);
                    }
                    callList.add(entry);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Append all rows
        ArrayList<CallerAdapter.ContactRow> rows = new ArrayList<>();
        rows.ensureCapacity(phones.size());
        // Iterates the blocked set rather than the call map, so a blocked number with no logged
        // calls still gets a row, with calls null.
        for (String number: phones) {
            CallerInfo callerInfo = adapter.contactStore.getCallerInfo(number, false);
            CallerAdapter.ContactRow row = new CallerAdapter.ContactRow(
                    callerInfo, calls.get(number));
            rows.add(row);
        }

        Collections.sort(rows, new ContactNameComparator(this));
        return rows;
    }

    @Override
    protected void onPostExecute(ArrayList<CallerAdapter.ContactRow> rows) {
        super.onPostExecute(rows);

        adapter.items = rows;
        // Every loaded row's number becomes checked, replacing whatever the adapter held before.
        adapter.selectedNumbers.clear();
        for (CallerAdapter.ContactRow row : rows)
            adapter.selectedNumbers.add(row.contact.phoneNumber);
        boolean empty = adapter.items.isEmpty();
        adapter.owner.progressView().setVisibility(View.INVISIBLE);
        adapter.owner.emptyView().setVisibility(empty ? View.VISIBLE : View.INVISIBLE);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        adapter.owner.progressView().setVisibility(View.VISIBLE);
    }
}
