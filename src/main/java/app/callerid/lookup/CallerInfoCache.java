/*
 * Keeps one CallerInfo per number in memory and merges lookups for the same number that overlap in
 * time. fetchCallerInfo answers from memory when allowed, or else joins a PendingRequest already
 * running for the same normalized number or starts one, which runs a contact lookup and then a
 * CallerQuery. getCallerInfo builds a result synchronously from contacts and stored data. Both
 * methods lock on the cache object.
 */
package app.callerid.lookup;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.util.PhoneNumbers;
import com.galsatro.callerid.data.offline.OfflineDatabase;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class CallerInfoCache {
	public interface CompletionListener {
		void onResult(CallerInfo result, String error);
	}

	/**
	 * Passed to every CallerInfo this cache builds, so ResponseHandler can reach the cache again.
	 */
	public final CallerInfo.CallerInfoListener ownerListener = new OwnerListener();

	public interface CallerInfoReady {
		void onCallerInfo(String phoneNumber, CallerInfo result);
	}

	// Lets a CallerInfo reach the cache that created it
	public class OwnerListener implements CallerInfo.CallerInfoListener {
		public CallerInfoCache getCache() {
			return CallerInfoCache.this;
		}
	}

	public final Context context;
	public final CallerInfoRepository offlineCache;
	public final ContactLookup contactLookup;
	public final HashMap<String, CallerInfo> resultsByNumber = new HashMap<>();
	public final HashMap<String, PendingRequest> pendingRequests = new HashMap<>();
	public final HashSet<CallerInfoReady> observers = new HashSet<>();

	public CallerInfoCache(Context context) {
		this.context = context;
		this.offlineCache = new CallerInfoRepository(context);
		this.contactLookup = new ContactLookup(context);
	}

	public synchronized void clearCache() {
		this.resultsByNumber.clear();
		// ContactLookup guards its maps with its own lock, so that lock is taken here too.
		synchronized (contactLookup) {
			this.contactLookup.lookupCache.clear();
			this.contactLookup.allContacts = null;
		}
	}

	public final synchronized void fetchCallerInfo(
			String number,
			String querySource,
			int lookupMode,
			CompletionListener listener,
			JSONObject cachedResponse) {
		final String normalized = PhoneNumbers.normalizeNumber(number);

		// Flag 32 bypasses the in-memory results
		if ((lookupMode & 32) == 0) {
			// A stored result counts as fresh for one day after its timestamp; a result built
			// without stored data has timestamp 0 and so always misses.
			CallerInfo existing = this.resultsByNumber.get(normalized);
			if (existing != null) {
				// Flag 8 accepts a result of any age
				if ((lookupMode & 8) != 0 ||
						System.currentTimeMillis() < existing.timestamp + DateUtils.DAY_IN_MILLIS) {
					listener.onResult(existing, null);
					return;
				}
			}
		}

		// A lookup already running for this number just gains another listener, so all callers
		// share one query.
		PendingRequest pending = this.pendingRequests.get(normalized);
		if (pending != null) {
			pending.callbacks.add(listener);
			return;
		}

		pending = new PendingRequest(context, normalized, querySource, this.contactLookup, this.offlineCache);
		this.pendingRequests.put(normalized, pending);
		// Added before the caller's listener, so the entry is stored and the pending slot freed
		// before anyone else is told; the result is stored even when an error came back.
		pending.callbacks.add(new CompletionListener() {
			@Override
			public void onResult(CallerInfo result, String error) {
				synchronized (CallerInfoCache.this) {
					pendingRequests.remove(normalized);
					resultsByNumber.put(normalized, result);
				}
			}
		});
		pending.callbacks.add(listener);

		CallerQuery query = new CallerQuery(pending, lookupMode, cachedResponse, ownerListener);

		// Flag 4 skips the contact lookup; otherwise LookupTask finds the contact in the
		// background and then runs the query.
		if ((lookupMode & 4) == 0) {
			ContactLookup.Listener l = new LookupDoneAdapter(pending, query);
			new LookupTask(pending.contactLookup, pending.number, l).execute();
		} else {
			// Skip contact lookup
			query.run();
		}
	}

	/**
	 * Runs on the calling thread under the cache lock, contact and stored-data lookups included;
	 * forceRefresh drops the memory entry only when the offline database is newer than it.
	 */
	public synchronized CallerInfo getCallerInfo(String phoneNumber, boolean forceRefresh) {
		CallerInfo cached = this.resultsByNumber.get(phoneNumber);
		if (cached != null) {
			if (forceRefresh && OfflineDatabase.hasNewerDatabase(this.context, cached.timestamp)) {
				cached = null;
			} else {
				return cached;
			}
		}

		if (TextUtils.isEmpty(phoneNumber)) {
			CallerInfo result = new CallerInfo(this.context, this.ownerListener, "", null, null);
			this.resultsByNumber.put(phoneNumber, result);
			return result;
		}

		ContactInfo contact = this.contactLookup.lookupContact(phoneNumber);
		// A missing lookup key means no contact matched.
		if (contact.lookupKey == null) {
			contact = null;
		}

		String phoneNumberE164 = PhoneNumbers.toE164(this.offlineCache.context, phoneNumber);
		CachedCallerData storedData = !TextUtils.isEmpty(phoneNumberE164)
				? this.offlineCache.findCallerInfo(phoneNumberE164, forceRefresh) : null;
		if (storedData != null) {
			// Unpacked here because the CallerInfo constructor rejects packed data.
			storedData.unpack();
		}

		CallerInfo result = new CallerInfo(this.context, this.ownerListener, phoneNumber, contact, storedData);
		this.resultsByNumber.put(phoneNumber, result);
		return result;
	}
}
