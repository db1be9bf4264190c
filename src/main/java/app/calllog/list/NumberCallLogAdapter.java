/*
 * Shows every call-log entry for one phone number as single call rows under relative-date headers.
 * LoadNumberCallLogTask scans the whole call log in the background and keeps entries whose number
 * matches. On the main thread it replaces items and toggles the listener's loading and empty
 * views. Binding maps each call type to an icon, an icon tint, a title, a time colour and an
 * optional duration.
 */
package app.calllog.list;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.callerid.core.ui.views.CallsListener;
import app.search.holder.CallLogViewHolder;
import app.util.PhoneNumbers;
import app.util.TaskRunner;

import com.galsatro.callerid.R;
import com.galsatro.callerid.ui.components.CallLogCallCell;
import com.galsatro.callerid.ui.components.DateHeaderCell;
import com.galsatro.callerid.ui.data.CallLogCall;

import java.util.ArrayList;

public class NumberCallLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static interface NumberCallLogListener {

    }

    /**
     * May stay null, in which case the task skips the loading and empty views. When set, it must
     * also be a CallsListener, or the casts in the task throw ClassCastException.
     */
    public NumberCallLogListener listener;
    public final Context context;
    /**
     * Each call-log entry is compared against this number with PhoneNumbers.numbersMatch.
     */
    public final String number;

    /**
     * Header strings and CallLogCall objects in cursor order; replaced only in onPostExecute.
     */
    public Object[] items = new Object[0];
    public TaskRunner<Void, LoadNumberCallLogTask> taskRunner = new TaskRunner<>();

    public NumberCallLogAdapter(Context context, String number) {
        this.context = context;
        this.number = number;
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        return CallLogViewHolder.getItemType(items[position]);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CallLogViewHolder viewHolder = (CallLogViewHolder)holder;
        Object item = items[position];
        // View type 1 is a date header, 2 is a single call
        if (CallLogViewHolder.getItemType(item) == 1) {
            View itemView = viewHolder.itemView;
            if (itemView instanceof DateHeaderCell) {
                DateHeaderCell cell = (DateHeaderCell) itemView;
                cell.title.setText((String) item);
            }
        }
        if (CallLogViewHolder.getItemType(item) == 2) {
            View itemView = viewHolder.itemView;
            if (itemView instanceof CallLogCallCell) {
                CallLogCallCell cell = (CallLogCallCell) itemView;
                CallLogCall call = (CallLogCall) item;
                Context context = cell.getContext();
                // The defaults give the outgoing icon, the failed tint and the normal time colour.
                // Each case overrides only what differs, so rejected and blocked calls keep the
                // failed icon tint and the normal time colour.
                int iconRes = R.drawable.ic_call_made_white_24dp;
                int iconColorRes = R.color.colorCallFailed;
                int timeColorRes = R.color.colorCallTimeDone;
                int titleRes;
                boolean showDuration;
                switch (call.type) {
                    case CallLog.Calls.OUTGOING_TYPE:
                        titleRes = R.string.title_call_outgoing;
                        iconColorRes = R.color.colorCallDone;
                        showDuration = true;
                        break;
                    // Missed is the only type that also colours the time as failed.
                    case CallLog.Calls.MISSED_TYPE:
                        titleRes = R.string.title_call_missed;
                        timeColorRes = R.color.colorCallTimeFailed;
                        iconRes = R.drawable.ic_call_missed_white_24dp;
                        showDuration = false;
                        break;
                    case CallLog.Calls.VOICEMAIL_TYPE:
                        titleRes = R.string.title_call_voicemail;
                        iconColorRes = R.color.colorCallDone;
                        showDuration = true;
                        break;
                    case CallLog.Calls.REJECTED_TYPE:
                        titleRes = R.string.title_call_rejected;
                        iconRes = R.drawable.ic_call_missed_white_24dp;
                        showDuration = false;
                        break;
                    case CallLog.Calls.BLOCKED_TYPE:
                        titleRes = R.string.title_call_blocked;
                        iconRes = R.drawable.ic_call_missed_white_24dp;
                        showDuration = false;
                        break;
                    case CallLog.Calls.ANSWERED_EXTERNALLY_TYPE:
                        titleRes = R.string.title_call_answered_ext;
                        iconRes = R.drawable.ic_call_received_white_24dp;
                        iconColorRes = R.color.colorCallDone;
                        showDuration = true;
                        break;
                    // Incoming calls and any type not listed above show as incoming, with a
                    // duration.
                    default:
                        titleRes = R.string.title_call_incoming;
                        iconRes = R.drawable.ic_call_received_white_24dp;
                        iconColorRes = R.color.colorCallDone;
                        showDuration = true;
                        break;
                }
                cell.icon.setImageDrawable(ContextCompat.getDrawable(context, iconRes));
                cell.icon.setColorFilter(ContextCompat.getColor(context, iconColorRes), PorterDuff.Mode.SRC_IN);
                cell.title.setText(titleRes);
                // FORMAT_SHOW_TIME shows only the time of day; the header above the row supplies
                // the day.
                cell.time.setText(DateUtils.formatDateTime(context, call.date, DateUtils.FORMAT_SHOW_TIME));
                cell.time.setTextColor(ContextCompat.getColor(context, timeColorRes));
                // formatElapsedTime treats the value as seconds, so a duration of 75 shows as
                // 01:15. Using INVISIBLE rather than GONE keeps the row layout the same for calls
                // without a duration.
                if (showDuration) {
                    cell.duration.setVisibility(View.VISIBLE);
                    cell.duration.setText(DateUtils.formatElapsedTime(call.duration));
                } else {
                    cell.duration.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;
        switch (viewType) {
            case 1:
                view = DateHeaderCell.inflate(parent);
                break;
            case 2: {
                // The cell is inflated directly and its child views are wired by id here, so
                // binding can use the cell's fields without further lookups.
                CallLogCallCell cell = (CallLogCallCell) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_call_log_call, parent, false);
                view = cell;
                cell.icon = (ImageView) cell.findViewById(R.id.icon);
                cell.title = (TextView) cell.findViewById(R.id.title);
                cell.time = (TextView) cell.findViewById(R.id.time);
                cell.duration = (TextView) cell.findViewById(R.id.duration);
                break;
            }
            default:
                view = new View(parent.getContext());
                break;
        }
        return new CallLogViewHolder(view);
    }

    @SuppressLint("StaticFieldLeak")
    public class LoadNumberCallLogTask extends AsyncTask<Void, Void, Object[]> {
        @Override
        public Object[] doInBackground(Void... voids) {
            // Without call-log permission nothing is read, and onPostExecute shows the empty view.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED)
                return new Object[0];

            final Context context = NumberCallLogAdapter.this.context;
            ArrayList list = new ArrayList();
            CallLogCall lastCall = null;

            //Load all calls
            Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, CallLogCall.PROJECTION, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
            if (cursor != null) {
                list.ensureCapacity(cursor.getCount());
                // Cancellation is checked only before the first row.
                if (cursor.moveToFirst() && !isCancelled()) {
                    do {
                        CallLogCall call = new CallLogCall(cursor);

                        // Entries that don't match are skipped and leave lastCall unchanged, so
                        // calls to other numbers between two matching calls don't split them under
                        // separate headers.
                        if (PhoneNumbers.numbersMatch(context, number, call.number)) {
                            // A header goes before the first matching call and before any matching
                            // call whose key differs from the previous match. For example, keys A,
                            // A, B give header, call, call, header, call.
                            if (lastCall == null || !lastCall.getKey().equals(call.getKey())) {
                                if (lastCall != null && !lastCall.getKey().equals(call.getKey())) {
                                    lastCall = null;
                                }
                                if (lastCall == null) {
                                    // With day resolution, the header reads like Today or
                                    // Yesterday rather than a count of hours.
                                    CharSequence dateString = DateUtils.getRelativeTimeSpanString(call.date, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, 0);
                                    list.add(dateString.toString());
                                }
                            }

                            list.add(call);
                            lastCall = call;
                        }
                    }while (cursor.moveToNext());
                }
                cursor.close();
            }
            return list.toArray();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Shows the loading view before the background scan starts.
            if (listener != null) {
                ((CallsListener) listener).loadingView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPostExecute(Object[] result) {
            super.onPostExecute(result);
            items = result;

            notifyDataSetChanged();

            if (listener != null) {
                CallsListener section = (CallsListener) listener;
                section.loadingView.setVisibility(View.GONE);
                // The list is empty when permission is missing, when the cursor is null or when no
                // entry matched the number.
                section.emptyView.setVisibility(result.length == 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

}
