/*
 * Shared state of one lookup in progress for a normalized number. Callbacks run in the order
 * added, with the cache's own bookkeeping listener first, and LookupTask fills in contact before
 * CallerQuery builds the result.
 */
package app.callerid.lookup;

import android.content.Context;

import java.util.ArrayList;

public class PendingRequest {
	public final Context context;
	public final String number;
	public final String querySource;
	public final ArrayList<CallerInfoCache.CompletionListener> callbacks = new ArrayList<>();
	public final ContactLookup contactLookup;
	public final CallerInfoRepository offlineCache;
	public ContactInfo contact = null;

	public PendingRequest(Context context, String number, String querySource, ContactLookup contactLookup, CallerInfoRepository offlineCache) {
		this.context = context;
		this.number = number;
		this.querySource = querySource;
		this.contactLookup = contactLookup;
		this.offlineCache = offlineCache;
	}
}
