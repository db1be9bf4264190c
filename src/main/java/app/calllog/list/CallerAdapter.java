/*
 * Shows blocked callers in a RecyclerView, one row per number with its calls, and keeps the rows
 * current by listening to two shared sources. The constructor registers the adapter with the
 * blocked-number manager and the caller-info cache. A block change updates the checked set, and
 * new caller info replaces a matching row's contact; each is followed by a full redraw.
 * LoadCallLogTask fills items and selectedNumbers from outside, and onBindViewHolder reads both to
 * draw each cell. Cell actions send lookups through NumberSearcher and toggle the owner's progress
 * and empty views.
 */
package app.calllog.list;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.data.blocked.BlockedNumberManager;
import app.callerid.lookup.CallerInfo;
import app.callerid.lookup.CallerInfoCache;
import app.search.holder.ItemViewHolder;

import com.galsatro.callerid.App;
import com.galsatro.callerid.ui.components.CallerCell;
import com.galsatro.callerid.ui.data.CallLogCall;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallerAdapter extends RecyclerView.Adapter implements BlockedNumberManager.Listener, CallerInfoCache.CallerInfoReady {
    public final Context context;
    public final ListOwner owner;
    public final BlockedNumberManager blockedNumbers;
    public final CallerInfoCache contactStore;
    public final NumberSearcher actionHelper;
    /**
     * The loader replaces this list as a whole rather than editing it, so getItemCount and
     * onBindViewHolder always index whichever list was assigned last.
     */
    public ArrayList<ContactRow> items = new ArrayList<>();

    /**
     * Numbers drawn as checked. Binding tests membership with the exact stored string, so a row
     * whose phoneNumber is spelled differently will not show as checked.
     */
    public final Set<String> selectedNumbers = new HashSet<>();
    public final CellActionListener cellActions = new CellActionListener();

    /**
     * A single instance is passed to every bound cell, and its callbacks reach back to the
     * adapter's searcher and owner.
     */
    public class CellActionListener implements CallerCell.CellActions {
        @Override
        public boolean canCallContact() {
            // Always false, so cells in this list are told that calling the contact is not
            // offered.
            return false;
        }

        @Override
        public void lookupNumber(final String number) {
            // The search runs through NumberSearcher with a fixed source tag. The callback shows
            // the progress view at the start and hides it at the end.
            actionHelper.lookupNumber(number,
                    "blockedcontextmenu",
                    new NumberSearcher.SearchCallback() {
                        @Override
                        public void onStart() {
                            owner.progressView().setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFinished(boolean callerInfoChanged) {
                            boolean empty = number.isEmpty();
                            owner.progressView().setVisibility(View.INVISIBLE);
                            owner.emptyView().setVisibility(empty ? View.VISIBLE : View.INVISIBLE);
                            // Every row is redrawn only when the search reports that the caller
                            // info changed, which avoids a full rebind otherwise.
                            if (callerInfoChanged)
                                notifyDataSetChanged();
                        }
            });
        }
    }

    /**
     * Pairs one caller with its calls. contact can change because onCallerInfo swaps in newer info
     * in place, while calls is fixed. calls is null when the loader found no log entries for the
     * number.
     */
    public static class ContactRow {
        public CallerInfo contact;
        public final java.util.List<CallLogCall> calls;
        public ContactRow(CallerInfo contact, java.util.List<CallLogCall> calls) { this.contact = contact; this.calls = calls; }
    }

    /**
     * Implemented by the hosting screen to expose its progress and empty indicators, which both
     * this adapter and LoadCallLogTask toggle.
     */
    public interface ListOwner {
        View progressView();

        View emptyView();
    }

    public CallerAdapter(Context hostContext, ListOwner owner) {
        this.context = hostContext;
        this.owner = owner;
        blockedNumbers = App.getBlockedNumberManager(hostContext);
        contactStore = App.getCallerInfoCache(hostContext);
        actionHelper = new NumberSearcher(hostContext);

        // From here on, block changes reach onNumberChanged and caller-info arrivals reach
        // onCallerInfo.
        blockedNumbers.listeners.add(this);
        contactStore.observers.add(this);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        ItemViewHolder itemHolder = (ItemViewHolder)holder;

        ContactRow row = items.get(i);
        CallerInfo callerInfo = row.contact;

        List<CallLogCall> calls = row.calls;
        boolean isChecked = selectedNumbers.contains(callerInfo.phoneNumber);
        ((CallerCell)itemHolder.itemView).bind(callerInfo, calls, isChecked, cellActions);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = CallerCell.inflate(viewGroup);
        return new ItemViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions, so after the list is re-sorted an id follows the slot, not the
        // caller.
        return position;
    }

    @Override
    public void onNumberChanged(String number, boolean isBlocked) {
        // Keeps the checked set in step with the block list. Blocking adds the exact number string
        // and unblocking removes it; a repeated add or a remove of an absent number leaves the set
        // as it was.
        if (isBlocked)
            selectedNumbers.add(number);
        else
            selectedNumbers.remove(number);
        notifyDataSetChanged();
    }

    @Override
    public void onCallerInfo(String phoneNumber, CallerInfo callerInfo) {
        // Finds the first row whose number matches under PhoneNumberUtils.compare, which tolerates
        // formatting differences such as local versus international spelling, and replaces only
        // that row's contact.
        for (int it = 0; it < items.size(); ++it) {
            ContactRow row = items.get(it);
            CallerInfo contact = row.contact;
            if (PhoneNumberUtils.compare(contact.phoneNumber, callerInfo.phoneNumber)) {
                row.contact = callerInfo;
                break;
            }
        }

        // Redraws even when no row matched, because the scan does not report whether it replaced
        // anything.
        notifyDataSetChanged();
    }
}
