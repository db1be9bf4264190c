/*
 * Finds address-book contacts for phone numbers through the contacts provider. lookupContact
 * answers from the full contact map once one has been loaded, and otherwise from a per-number
 * cache filled by single PhoneLookup queries. The object's own lock guards both maps, and
 * CallerInfoCache takes that lock when clearing them.
 */
package app.callerid.lookup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.util.PhoneNumbers;

import java.util.HashMap;
import java.util.Map;

public class ContactLookup {
	public interface Listener {}

	public final Context context;
	public final Map<String, ContactInfo> lookupCache = new HashMap<>();
	/**
	 * Keyed by E.164 number; while this is null, lookups go through lookupCache.
	 */
	public Map<String, ContactInfo> allContacts = null;

	public ContactLookup(Context context) {
		this.context = context;
	}

	/**
	 * The key is the provider's normalized number or, when that is empty, the raw number
	 * normalized and converted to E.164. A number on several rows keeps the last row, rows with no
	 * usable number are skipped, and a failure returns whatever was read so far.
	 */
	public final HashMap<String, ContactInfo> loadAllContacts() {
		HashMap<String, ContactInfo> contacts = new HashMap<>();

		Cursor cursor = null;
		try {
			ContentResolver cr = context.getContentResolver();
			String[] projection = new String[]{
					ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
					ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
					ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
			};
			cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					projection, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String number = cursor.getString(0);
					if (TextUtils.isEmpty(number)) {
						number = cursor.getString(1);
						number = PhoneNumbers.normalizeNumber(number);
						number = PhoneNumbers.toE164(context, number);
					}
					if (!TextUtils.isEmpty(number)) {
						String name = cursor.getString(2);
						String photoUri = cursor.getString(3);
						String lookupKey = cursor.getString(4);
						contacts.put(number, new ContactInfo(name, photoUri, lookupKey));
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) { /* Sweep under the rug */ }
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return contacts;
	}

	public ContactInfo lookupContact(String number) {
		// Check if we already have it in the cache
		ContactInfo result;
		synchronized (this) {
			if (this.allContacts != null) {
				String numberE164 = PhoneNumbers.toE164(this.context, number);
				result = this.allContacts.get(numberE164);
				if (result == null) {
					// A number missing from the full map gets a placeholder that uses the number
					// as name and has no lookup key.
					result = new ContactInfo(number, null, null);
				}
				return result;
			}

			result = this.lookupCache.get(number);
			if (result != null) {
				return result;
			}
		}

		// Look it up in the system database
		result = new ContactInfo(number, null, null);
		// The lock is not held during the query, so two threads may query the same number; the
		// later put wins.
		ContentResolver cr = this.context.getContentResolver();
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		try {
			Cursor cursor = cr.query(uri, new String[]{
					ContactsContract.Data.DISPLAY_NAME,
					ContactsContract.Data.PHOTO_THUMBNAIL_URI,
					ContactsContract.Data.LOOKUP_KEY
			}, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				String name = cursor.getString(0);
				String photoUri = cursor.getString(1);
				String lookupKey = cursor.getString(2);
				result = new ContactInfo(name, photoUri, lookupKey);
			}

			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception ex) { /* Sweep under the rug */ }

		// Misses are cached too, as the placeholder, so a number with no contact is queried only
		// once.
		synchronized (this) {
			this.lookupCache.put(number, result);
		}

		return result;
	}
}
