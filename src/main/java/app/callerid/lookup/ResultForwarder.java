/*
 * Relays a lookup result: with no error, every observer registered on the cache is told of the
 * number's new data, and then the optional listener gets the result and the error either way.
 */
package app.callerid.lookup;

public class ResultForwarder implements CallerInfoCache.CompletionListener {
	public final CallerInfoCache cache;
	public final String phoneNumber;
	public final CallerInfoCache.CompletionListener listener;


	public ResultForwarder(CallerInfoCache cache, String phoneNumber, CallerInfoCache.CompletionListener listener) {
		this.cache = cache;
		this.phoneNumber = phoneNumber;
		this.listener = listener;
	}

	@Override
	public void onResult(CallerInfo result, String error) {
		if (error == null) {
			for (CallerInfoCache.CallerInfoReady observer : cache.observers) {
				observer.onCallerInfo(phoneNumber, result);
			}
		}
		if (listener != null) {
			listener.onResult(result, error);
		}
	}
}
