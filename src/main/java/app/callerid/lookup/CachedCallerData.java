/*
 * Holds one caller's stored lookup data as raw JSON strings and turns them into parsed objects
 * when asked. unpack parses the main record, the summary and the comment list only once, guarded
 * by unpacked, and reset drops the parsed forms so that a later unpack parses again. CallerInfo
 * rejects data that has not been unpacked.
 */
package app.callerid.lookup;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CachedCallerData
{
	public String number;
	public String rawJson;
	public String rawSummaryJson;
	public String rawCommentsJson;
	public Long timestamp;
	public Long id;
	/**
	 * Parsed form of rawJson; it stays null until unpack runs, or when the text fails to parse.
	 */
	public JSONObject json;
	public ArrayList<CallerInfo.CommentInfo> comments = new ArrayList<>();
	public CallerInfo.CallerSummary summary;
	public boolean unpacked = false;

	/**
	 * Keeps only the string forms; json, summary and comments stay empty until unpack is called.
	 */
	public CachedCallerData(String number, long timestamp, JSONObject json, JSONArray comments, JSONObject summary) {
		this.number = number;
		this.rawJson = json == null ? null : json.toString();
		this.rawSummaryJson = summary == null ? null : summary.toString();
		this.rawCommentsJson = comments == null ? null : comments.toString();
		this.timestamp = timestamp;
	}

	public CachedCallerData() {
	}

	public final void reset() {
		this.json = null;
		this.comments = new ArrayList<>();
		this.summary = null;
		this.unpacked = false;
	}

	/**
	 * A parse failure leaves that one field null or empty rather than failing the whole call.
	 */
	public CachedCallerData unpack() {
		if (this.unpacked) {
			return this;
		}
		this.unpacked = true;

		if (!(this.rawJson == null)) {
			try {
				this.json = new JSONObject(this.rawJson);
			} catch (Exception ex) { /* Sweep under the rug */ }
		}

		if (!(this.rawSummaryJson == null)) {
			try {
				JSONObject jsonObj = new JSONObject(this.rawSummaryJson);
				this.summary = new CallerInfo.CallerSummary(jsonObj);
			} catch (Exception ex) { /* Sweep under the rug */ }
		}

		this.comments.clear();
		if (!(this.rawCommentsJson == null)) {
			try {
				JSONArray commentsList = new JSONArray(this.rawCommentsJson);
				for (int i = 0; i < commentsList.length(); ++i) {
					// A comment without text or id throws and is skipped on its own, and comments
					// with empty text are dropped.
					try {
						JSONObject jsonObj = commentsList.getJSONObject(i);
						CallerInfo.CommentInfo ci = new CallerInfo.CommentInfo(jsonObj);
						if (!TextUtils.isEmpty(ci.text)) {
							this.comments.add(ci);
						}
					} catch (JSONException ex) { /* Sweep under the rug */ }
				}
			} catch (JSONException ex1) { /* Sweep under the rug */ }
		}
		return this;
	}
}
