/*
 * Runs ContactLookup.lookupContact off the main thread. Back on the main thread it stores the
 * match in the listener's PendingRequest, or null when there is no lookup key, and then runs the
 * follow-up query; the listener must be a LookupDoneAdapter.
 */
package app.callerid.lookup;

import android.os.AsyncTask;

public class LookupTask extends AsyncTask<Void, Void, ContactInfo> {
	public final ContactLookup lookup;
	public final String number;
	public final ContactLookup.Listener listener;

	public LookupTask(ContactLookup lookup, String number, ContactLookup.Listener listener) {
		this.lookup = lookup;
		this.number = number;
		this.listener = listener;
	}

	@Override
	public ContactInfo doInBackground(Void... voids) {
		return this.lookup.lookupContact(number);
	}

	@Override
	public void onPostExecute(ContactInfo contact) {
		super.onPostExecute(contact);
		((LookupDoneAdapter) this.listener).pending.contact = contact.lookupKey == null ? null : contact;
		((LookupDoneAdapter) this.listener).onDone.run();
	}
}
