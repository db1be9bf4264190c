/*
 * Lists past number searches, newest first, below a single header row; each row shows caller info,
 * matching call-log entries and blocked state. loadSearchResults reads the search records, buckets
 * the call log by E.164 number and builds one SearchResult per record in a fresh AsyncTask. It
 * reports start and finish to the SearchListener. The adapter registers with the caller-info cache
 * and the blocked-number manager, and any notification from either rebuilds the whole list.
 * Context-menu lookups go through SearchMenuListener and SearchRefreshCallback, which reload when
 * data changed.
 */
package app.calllog.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.data.DaoSession;
import app.data.SearchRecord;
import app.data.blocked.BlockedNumberManager;
import app.callerid.lookup.CallerInfo;
import app.callerid.lookup.CallerInfoCache;
import app.search.holder.DefaultViewHolder;
import app.util.PhoneNumbers;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;
import com.galsatro.callerid.data.SearchByNumberDao;
import com.galsatro.callerid.ui.components.CallerCell;
import com.galsatro.callerid.ui.components.SearchHeaderCell;
import com.galsatro.callerid.ui.data.CallLogCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements BlockedNumberManager.Listener, CallerInfoCache.CallerInfoReady {
    public static interface SearchListener {
        void onSearchStarted();

        void onSearchFinished(boolean empty);
    }

    /**
     * Called on every load and every lookup without a null check, so it must not be null.
     */
    public final SearchListener listener;
    public final SearchMenuListener menuListener = new SearchMenuListener();
    public final Context context;
    public final DaoSession database;
    public final CallerInfoCache contacts;
    public final BlockedNumberManager blocker;
    public final NumberSearcher actions;

    /**
     * Either empty, or a header string at index 0 followed by one SearchResult per stored search.
     */
    public Object[] items = new Object[0];

    public SearchResultsAdapter(Context context, SearchListener listener) {
        this.context = context;
        this.listener = listener;

        contacts = App.getCallerInfoCache(context);
        blocker = App.getBlockedNumberManager(context);
        contacts.observers.add(this);
        blocker.listeners.add(this);

        actions = new NumberSearcher(context);
        // The same DaoSession object the searcher uses, so lookups and this list work on one
        // session.
        database = actions.daoSession;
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
        // 2 is a search result, 1 is the header
        return (items[position] instanceof SearchResult) ? 2 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DefaultViewHolder viewHolder = (DefaultViewHolder)holder;
        Object item = items[position];
        View itemView = viewHolder.itemView;
        // Only result rows are bound; the header cell keeps its inflated content.
        if (itemView instanceof CallerCell && item instanceof SearchResult) {
            CallerCell cell = (CallerCell) itemView;
            SearchResult result = (SearchResult) item;
            cell.bind(result.contact, result.calls, result.blocked, menuListener);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;
        switch (viewType) {
            case 1:
                view = (SearchHeaderCell) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_search_header, parent, false);
                break;
            case 2:
                view = CallerCell.inflate(parent);
                break;
            // getItemViewType only returns 1 or 2, so this branch only catches other values.
            default:
                view = new View(parent.getContext());
                break;
        }
        return new DefaultViewHolder(view);
    }

    @SuppressLint("StaticFieldLeak")
    public void loadSearchResults() {
        // Each call starts a separate task, and nothing cancels an earlier one.
        new AsyncTask<Void, Void, Object[]> () {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                listener.onSearchStarted();
            }

            @Override
            public Object[] doInBackground(Void... voids) {
                SearchByNumberDao dao = database.searchByNumberDao;
                // Sorted by timestamp descending, so the newest search comes right after the
                // header.
                List<SearchRecord> rawResults = dao.queryBuilder().orderDesc(SearchByNumberDao.Properties.Timestamp).list();
                // No searches means no header either, so onSearchFinished reports an empty list.
                if (rawResults.isEmpty())
                    return new Object[0];

                ArrayList results = new ArrayList<>();
                // Header row
                results.add("");

                Set<String> blockedNumbers = blocker.getBlockedNumbers();

                // Numbers with no E.164 form are left out of this set, so their results get no
                // call history.
                HashSet<String> searchNumbers = new HashSet<>();

                for (SearchRecord res: rawResults) {
                    String e164 = PhoneNumbers.toE164(context, res.number);
                    if (!TextUtils.isEmpty(e164))
                        searchNumbers.add(e164);
                }

                //Map call history to search queries
                HashMap<String, ArrayList<CallLogCall>> cachedCalls = new HashMap<>();

                //Load all calls
                Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, CallLogCall.PROJECTION, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
                if (cursor != null) {
                    cursor.getCount();
                    if (cursor.moveToFirst()) {
                        do {
                            CallLogCall call = new CallLogCall(cursor);

                            // Entries without a number are skipped before conversion.
                            if (!TextUtils.isEmpty(call.number)) {
                                String e164 = PhoneNumbers.toE164(context, call.number);

                                // Only searched numbers are bucketed, so the map holds at most one
                                // list per searched E.164 number, with calls in cursor order.
                                if (searchNumbers.contains(e164)) {
                                    ArrayList<CallLogCall> calls = cachedCalls.get(e164);
                                    if (calls == null) {
                                        calls = new ArrayList<>();
                                        cachedCalls.put(e164, calls);
                                    }
                                    calls.add(call);
                                }
                            }
                        }while (cursor.moveToNext());
                    }

                    cursor.close();
                }

                // Each record yields its own result, so a number searched twice appears twice, and
                // both results share the same call list object.
                for (SearchRecord search: rawResults) {
                    String e164 = PhoneNumbers.toE164(context, search.number);
                    CallerInfo contact = contacts.getCallerInfo(search.number, false);
                    // calls is null when the number has no E.164 form or no matching call-log
                    // entries.
                    SearchResult result = new SearchResult(contact, e164 == null ? null : cachedCalls.get(e164), blockedNumbers.contains(e164));
                    results.add(result);
                }
                return results.toArray();
            }

            @Override
            public void onPostExecute(Object[] result) {
                super.onPostExecute(result);

                items = result;
                // The listener is told with items already replaced, before notifyDataSetChanged
                // redraws.
                listener.onSearchFinished(result.length == 0);

                notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public void onNumberChanged(String number, boolean isBlocked) {
        loadSearchResults();
    }

    @Override
    public void onCallerInfo(String number, CallerInfo info) {
        loadSearchResults();
    }

    public class SearchMenuListener implements CallerCell.CellActions {
        @Override
        public void lookupNumber(String number) {
            actions.lookupNumber(number, "searchcontextmenu", new SearchRefreshCallback(SearchResultsAdapter.this));
        }

        @Override
        public boolean canCallContact() {
            // Search rows don't offer calling the contact.
            return false;
        }
    }

    /**
     * Row model for one stored search; calls may be null.
     */
    public static class SearchResult {
        public CallerInfo contact;
        public final List<CallLogCall> calls;
        public boolean blocked;

        public SearchResult(CallerInfo contact, List<CallLogCall> calls, boolean blocked) {
            this.contact = contact;
            this.calls = calls;
            this.blocked = blocked;
        }
    }
}
