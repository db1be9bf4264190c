/*
 * One contact match: name, photo URI and lookup key; a null lookup key means no real match.
 */
package app.callerid.lookup;

public class ContactInfo {
	public final String name;
	public final String photoUri;
	public final String lookupKey;

	public ContactInfo(String name, String photoUri, String lookupKey) {
		this.name = name;
		this.photoUri = photoUri;
		this.lookupKey = lookupKey;
	}
}
