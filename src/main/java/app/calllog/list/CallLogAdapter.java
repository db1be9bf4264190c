/*
 * Shows the device call log in a RecyclerView as date headers and per-number call groups.
 * reloadCalls runs a LoadCallsTask through the shared TaskRunner. In the background the task loads
 * all contacts, builds groups with CallGroupBuilder and attaches caller info to each group; then,
 * on the main thread, it swaps in the new items array. The adapter registers with the caller-info
 * cache and the blocked-number manager, and every notification from either reloads the list.
 * CallerMenuListener lets cells start a number lookup and redraws the list when the lookup reports
 * a change.
 */
package app.calllog.list;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.util.Preconditions;
import androidx.recyclerview.widget.RecyclerView;

import app.data.blocked.BlockedNumberManager;
import app.callerid.lookup.CallerInfo;
import app.callerid.lookup.CallerInfoCache;
import app.callerid.lookup.ContactLookup;
import app.ui.fragments.CallLogFragment;
import app.search.holder.TypedItemViewHolder;
import app.util.TaskRunner;

import com.galsatro.callerid.App;
import com.galsatro.callerid.ui.components.CallerCell;
import com.galsatro.callerid.ui.components.DateHeaderCell;
import com.galsatro.callerid.ui.data.CallLogCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class CallLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CallerInfoCache.CallerInfoReady, BlockedNumberManager.Listener {
    public static interface CallLogListener {
        CallLogFragment getFragment();

        void onLoaded(boolean empty);
    }

    /**
     * Load tasks skip the progress bar and the loaded signal when this is null, but lookup
     * callbacks use it directly, so it must be set before a cell lookup runs.
     */
    public CallLogListener listener;
    public final Context context;
    public final CallerInfoCache contacts;
    public final BlockedNumberManager blocker;
    public final NumberSearcher actions;
    public final CallerMenuListener menuListener = new CallerMenuListener();

    /**
     * Mixed header strings and CallGroup objects; it is only ever replaced whole, in onPostExecute
     * on the main thread.
     */
    public Object[] items = new Object[0];
    public final TaskRunner<Void, LoadCallsTask> taskRunner = new TaskRunner<>();

    public CallLogAdapter(Context context) {
        this.context = context;

        contacts = App.getCallerInfoCache(context);
        blocker = App.getBlockedNumberManager(context);
        // From here on, any caller-info update or block-list change reloads the whole list.
        contacts.observers.add(this);
        blocker.listeners.add(this);

        actions = new NumberSearcher(context);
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
        return TypedItemViewHolder.getItemType(items[position]);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TypedItemViewHolder viewHolder = (TypedItemViewHolder)holder;
        Object item = items[position];
        // View type 1 is a date header, 2 is a group of calls
        if (TypedItemViewHolder.getItemType(item) == 1) {
            View itemView = viewHolder.itemView;
            if (itemView instanceof DateHeaderCell) {
                DateHeaderCell cell = (DateHeaderCell) itemView;
                cell.title.setText((String) item);
            }
        }
        if (TypedItemViewHolder.getItemType(item) == 2) {
            View itemView = viewHolder.itemView;
            if (itemView instanceof CallerCell) {
                CallGroup group = (CallGroup) item;
                CallerCell cell = (CallerCell) itemView;
                // Relies on doInBackground having set contact on every group; a group without one
                // throws IllegalStateException here. A load that breaks out of its lookup loop on
                // cancellation never reaches this code, because AsyncTask sends cancelled results
                // to onCancelled instead of onPostExecute.
                Preconditions.checkState(group.contact != null, "Must be not null");
                cell.bind(group.contact, group.calls, group.blocked, menuListener);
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
            case 2:
                view = CallerCell.inflate(parent);
                break;
            // Unknown view types get a blank View, which the instanceof checks in onBindViewHolder
            // then leave unbound.
            default:
                view = new View(parent.getContext());
                break;
        }
        return new TypedItemViewHolder(view);
    }

    /**
     * clearCache true discards cached caller info so that the new load looks every number up
     * again; false keeps it.
     */
    public void reloadCalls(boolean clearCache) {
        if (clearCache)
            contacts.clearCache();
        taskRunner.execute(new LoadCallsTask(), true);
    }

    public class CallerMenuListener implements CallerCell.CellActions {
        @Override
        public void lookupNumber(String number) {
            // On finish the empty state is reported from the current items. The list is redrawn
            // only when the lookup changed something, and the calls are not reloaded.
            actions.lookupNumber(number, "logcontextmenu", new NumberSearcher.SearchCallback() {
                @Override
                public void onStart() {
                    ProgressBar progressBar = listener.getFragment().progressBar;
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinished(boolean isChanged) {
                    listener.onLoaded(items.length == 0);
                    if (isChanged) {
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public boolean canCallContact() {
            return true;
        }
    }

    @Override
    public void onNumberChanged(String number, boolean isBlocked) {
        // A blocked-state change only affects group.blocked, so cached caller info is kept.
        reloadCalls(false);
    }

    @Override
    public void onCallerInfo(String number, CallerInfo info) {
        // New info for any one number clears the whole cache before reloading, so every group is
        // looked up again.
        reloadCalls(true);
    }

    @SuppressLint("StaticFieldLeak")
    public class LoadCallsTask extends AsyncTask<Void, Void, Object[]> {
        // Lets CallGroupBuilder reach the adapter that owns this task
        public final CallLogAdapter adapter = CallLogAdapter.this;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                ProgressBar progressBar = listener.getFragment().progressBar;
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public Object[] doInBackground(Void... voids) {
            // Without call-log permission the result is empty, so the listener is told the list is
            // empty.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED)
                return new Object[0];

            //Cache all contacts
            synchronized (contacts) {
                ContactLookup phoneContacts = contacts.contactLookup;
                synchronized (phoneContacts) {
                    phoneContacts.allContacts = phoneContacts.loadAllContacts();
                }
            }
            // A group is marked blocked when the E.164 form of its number is in this set.
            final Set<String> blockedNumbers = blocker.getBlockedNumbers();

            ArrayList rawList = new ArrayList<>();
            final Context context = CallLogAdapter.this.context;
            final CallGroupBuilder builder = new CallGroupBuilder(this, rawList, blockedNumbers);

            //Load all calls
            Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, CallLogCall.PROJECTION, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
            if (cursor != null) {
                // Sizes the list by row count to limit regrowth; headers can still push the list
                // past it.
                builder.reserveCapacity(cursor.getCount());
                // Cancellation is checked only before reading starts. A task cancelled mid-read
                // reads to the end and is then stopped by the check in the lookup loop below.
                if (cursor.moveToFirst() && !builder.isTaskCancelled()) {
                    do {
                        CallLogCall call = new CallLogCall(cursor);
                        builder.addCall(call);
                    }while (cursor.moveToNext());
                }
                cursor.close();
            }

            //Look up contact info of all calls
            HashMap<String, CallerInfo> callerCache = new HashMap<>();
            for (Object item: rawList){
                if (isCancelled())
                    break;

                if (!(item instanceof CallGroup))
                    continue;

                CallGroup group = (CallGroup)item;

                //Reuse caller info already looked up for the same number
                CallerInfo info = callerCache.get(group.number);
                // A null result is stored as null, so the next group with the same number looks it
                // up again.
                if (info == null) {
                    info = contacts.getCallerInfo(group.number, false);
                    callerCache.put(group.number, info);
                }
                synchronized (group) {
                    group.contact = info;
                }
            }

            // Headers and groups keep cursor order, which is newest first under
            // CallLog.Calls.DEFAULT_SORT_ORDER.
            return rawList.toArray();
        }

        @Override
        public void onPostExecute(Object[] result) {
            super.onPostExecute(result);
            // Runs on the main thread, so the array swap and the notification happen together
            // before RecyclerView reads items again.
            items = result;
            notifyDataSetChanged();

            if (listener != null) {
                listener.onLoaded(result.length == 0);
            }
        }
    }
}
