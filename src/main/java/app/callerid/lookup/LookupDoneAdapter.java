/*
 * Pairs a pending request with the query to run once its contact lookup finishes; LookupTask reads
 * both.
 */
package app.callerid.lookup;

public class LookupDoneAdapter implements ContactLookup.Listener {
	public final PendingRequest pending;
	public final Runnable onDone;

	public LookupDoneAdapter(PendingRequest pending, Runnable onDone) {
		this.pending = pending;
		this.onDone = onDone;
	}
}
