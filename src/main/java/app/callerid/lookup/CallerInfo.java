/*
 * Builds the display-ready picture of one caller from a phone number, an optional address-book
 * match and unpacked stored server data. The constructor derives a CallerProfile, copies the
 * summary, comments and timestamp from the stored data, detects the voicemail number and picks the
 * name to show. Static helpers clamp scores and caller types read from server JSON.
 * ResponseHandler turns a server reply into a forced cache refresh for the same number.
 */
package app.callerid.lookup;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;

import com.galsatro.callerid.R;

import app.analytics.api.ApiClient;
import app.util.PhoneNumbers;

import androidx.core.content.ContextCompat;
import androidx.core.util.Preconditions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallerInfo {
	public interface CallerInfoListener {
	}

	public interface ErrorCallback {
		public void onError(String message);
	}

	/**
	 * Maps a clamped score to 1..5 stars, so higher scores give fewer stars, and 0 means no score.
	 * Score 1 gives 1+4+0.5 = 5.5, cut to 5; score 5 gives 1+2+0.5 = 3.5, cut to 3; score 9 gives
	 * 1.
	 */
	public static int scoreToStars(int score) {
		if (score == 0) {
			return 0;
		}
		return (int) (1 + 4 * (1 - (float) (score - 1) / 8) + 0.5f);
	}

	/**
	 * A missing field or 0 stays 0, which means no score; any other value is forced into 1..9, so
	 * 12 becomes 9 and -3 becomes 1.
	 */
	public static int readClampedScore(JSONObject json, String scoreName) {
		int result = json.optInt(scoreName, 0);
		if (result != 0) {
			result = Math.min(9, Math.max(1, result));
		}
		return result;
	}

	/**
	 * A missing field and any value outside 1..11 both fall back to type 1.
	 */
	public static int readCallerType(JSONObject json) {
		int result = json.optInt("callerTypeID", 1);
		if (result < 1 || result > 11)
			return 1;
		return result;
	}

	/**
	 * Returns the name at the same position as the value, so the two resource arrays must line up;
	 * an unknown value gets the first name.
	 */
	public static String getCategoryName(Context ctx, int value) {
		Resources r = ctx.getResources();
		int[] values = r.getIntArray(R.array.array_caller_category_values);
		int valueIndex = -1;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				valueIndex = i;
				break;
			}
		}

		String[] names = r.getStringArray(R.array.array_caller_category_names);
		if (valueIndex < 0) {
			return names[0];
		}
		return names[valueIndex];
	}

	public boolean hasContactName() {
		return this.profile != null &&
				!TextUtils.isEmpty(this.profile.displayName);
	}

	/**
	 * The contact name wins, but when server data is present it supplies the image, score, type
	 * and source.
	 */
	public static class CallerProfile {
		public final String displayName;
		public final String initials;
		public final String imageUrl;
		public final String lookupKey;
		public final int sourceType;
		public final int callerType;
		public final int score;
		public final int scoreCount;

		public CallerProfile(ContactInfo ci, JSONObject data) {
			// Without a contact name the server fields are tried in this order: name, fullName,
			// given plus family name, then either one alone; no data yields an empty name.
			if (ci == null || TextUtils.isEmpty(ci.name)) {
				String name = "";
				if (data != null) {
					String firstName = data.optString("givenName", null);
					String lastName = data.optString("familyName", null);
					name = data.optString("name", null);
					if (TextUtils.isEmpty(name)) {
						name = data.optString("fullName", null);
					}
					if (!TextUtils.isEmpty(name)) {
						// OK, do nothing
					} else if (!TextUtils.isEmpty(firstName) &&
							!TextUtils.isEmpty(lastName)) {
						name = firstName + " " + lastName;
					} else if (!TextUtils.isEmpty(firstName)) {
						name = firstName;
					} else if (!TextUtils.isEmpty(lastName)) {
						name = lastName;
					} else {
						name = "";
					}
				}
				this.displayName = name;
			} else {
				this.displayName = ci.name;
			}

			// Quotes are removed first. If any word starts upper-case, only those words count, so
			// "John van Dyke" gives "JD"; otherwise the first words count, so "mary jane" gives
			// "mj". At most two letters are kept.
			String initials = "";
			if (!TextUtils.isEmpty(this.displayName)) {
				initials = this.displayName.replaceAll("[\"']", "");
				StringTokenizer nameParts = new StringTokenizer(initials, " ");
				ArrayList<Pair<Character, Boolean>> tokens = new ArrayList<>();
				int numTokensUpperCase = 0;
				while (nameParts.hasMoreTokens()) {
					char firstChar = nameParts.nextToken().charAt(0);
					boolean isUpperCase = Character.isUpperCase(firstChar);
					if (isUpperCase) {
						++numTokensUpperCase;
					}
					tokens.add(new Pair<Character, Boolean>(Character.valueOf(firstChar), Boolean.valueOf(isUpperCase)));
				}

				StringBuilder sb = new StringBuilder();
				if (numTokensUpperCase >= 1) {
					for (Pair<Character, Boolean> p : tokens) {
						if (p.second) {
							sb.append(p.first);
							if (sb.length() >= 2) {
								break;
							}
						}
					}
				} else {
					for (Pair<Character, Boolean> p : tokens) {
						sb.append(p.first);
						if (sb.length() >= 2) {
							break;
						}
					}
				}

				initials = sb.toString();
			}
			this.initials = initials;

			// With server data, score, type and source come from the server and lookupKey stays
			// null, even when a contact matched.
			if (data != null) {
				data.optString("company", null);
				this.score = readClampedScore(data, "score");
				this.scoreCount = data.optInt("scoreCount", 0);
				this.callerType = readCallerType(data);

				// Server data gets source 2, raised to 4 when any listed source is mapsPlaces;
				// without server JSON the source is 1.
				int sourceTypeCandidate = 2;
				JSONArray sources = data.optJSONArray("sources");
				if (sources != null) {
					for (int i = 0; i < sources.length(); ++i) {
						String source = sources.optString(i, "");
						if ("mapsPlaces".equals(source)) {
							sourceTypeCandidate = 4;
							break;
						}
					}
				}
				this.sourceType = sourceTypeCandidate;

				// Image keys are pixel sizes. The first size is taken, and a later one replaces the
				// pick when it lies nearer to 128 than the pick's size does. Non-numeric keys and
				// empty URLs are skipped.
				int bestSize = 0;
				String imageUrlCandidate = null;
				JSONObject img = data.optJSONObject("img");
				if (img != null) {
					// With keys 64, 256 and 120 met in that order, 64 is taken first, 256 is no
					// nearer, and 120 (8 away) replaces it; a tie keeps the earlier pick because
					// the test is strict.
					for (Iterator<String> it = img.keys(); it.hasNext(); ) {
						String key = it.next();
						try {
							int size = Integer.parseInt(key);
							String value = img.getString(key);
							if (!TextUtils.isEmpty(value)) {
								if (imageUrlCandidate == null || Math.abs(bestSize - 128) > Math.abs(size - 128)) {
									bestSize = size;
									imageUrlCandidate = value;
								}
							}
						} catch (Exception ex) { /* Sweep under the rug */ }
					}
				}
				this.imageUrl = imageUrlCandidate == null ? null : "https://api.example" + imageUrlCandidate;
				this.lookupKey = null;
			} else if (ci != null) {
				this.imageUrl = ci.photoUri;
				this.lookupKey = ci.lookupKey;
				this.sourceType = 1;
				this.callerType = 1;
				this.score = 0;
				this.scoreCount = 0;
			} else {
				this.imageUrl = null;
				this.lookupKey = null;
				this.sourceType = 1;
				this.callerType = 1;
				this.score = 0;
				this.scoreCount = 0;
			}
		}
	}

	/**
	 * Errors, a missing payload, success=false and malformed JSON are each reported through the
	 * callback with a message. On success the returned result is fed back into the cache, and the
	 * callback gets null to signal success.
	 */
	public static class ResponseHandler implements ApiClient.Callback {
		public final CallerInfo owner;
		public final ErrorCallback callback;

		public ResponseHandler(Context ctx, CallerInfo owner, ErrorCallback callback) {
			this.callback = callback;
			this.owner = owner;
		}

		@Override
		public void onResult(ApiClient.ApiResult result) {
			if (result.errorMessage != null) {
				this.callback.onError(result.errorMessage);
			} else if (result.payload == null) {
				this.callback.onError("Invalid server response");
			} else {
				try {
					boolean success = result.payload.getBoolean("success");
					if (!success) {
						String errorMessage = result.payload.optString("message", "Request failed with unknown error");
						this.callback.onError(errorMessage);
					} else {
						JSONObject resultJson = result.payload.getJSONObject("result");
						// The owner must have been built with a cache's OwnerListener or this cast
						// fails; the forwarder has no listener, so only the cache's observers hear
						// of the new data.
						CallerInfoCache cache = ((CallerInfoCache.OwnerListener) this.owner.listener).getCache();
						// Flag 32 bypasses the cached result so the returned data is used
						cache.fetchCallerInfo(this.owner.phoneNumber, null, 32, new ResultForwarder(cache, this.owner.phoneNumber, null), resultJson);
						this.callback.onError(null);
					}
				} catch (JSONException ex) {
					this.callback.onError("Invalid server response: " + ex.getMessage());
				}
			}
		}
	}

	public static class CallerSummary {
		public final String text;
		public final int helpfulCount;
		public final int callerType;
		public final int userScore;
		public final String callerName;

		/**
		 * An id field must exist even though its value is not kept; without it this throws, and
		 * unpack then leaves the summary null.
		 */
		public CallerSummary(JSONObject json) throws JSONException {
			this.text = json.optString("text", null);
			json.getString("id");
			this.helpfulCount = json.optInt("helpful", 0);
			this.callerType = readCallerType(json);
			this.userScore = readClampedScore(json, "userScore");
			this.callerName = json.optString("callerName", null);
		}
	}

	public static class CommentInfo {
		public final String text;
		public final String id;
		public final int helpfulCount;
		public final int callerType;
		public final int userScore;
		public final int markedHelpful;

		public CommentInfo(JSONObject json) throws JSONException {
			this.text = json.getString("text");
			this.id = json.getString("id");
			this.helpfulCount = json.optInt("helpful", 0);
			this.callerType = readCallerType(json);
			this.userScore = readClampedScore(json, "userScore");
			this.markedHelpful = json.optInt("thisUserMarkedHelpful", 0);
		}
	}

	public final CallerProfile profile;
	public final String displayName;
	public final String phoneNumber;
	public final String formattedNumber;
	public final CallerSummary summary;
	public final CommentInfo[] comments;
	public final long timestamp;
	public final boolean isVoicemail;
	public final CallerInfoListener listener;

	public CallerInfo(
			Context context,
			CallerInfoListener listener,
			String number,
			ContactInfo contactInfo,
			CachedCallerData cache) {
		this.listener = listener;
		String formatted = PhoneNumbers.formatNumber(number);
		if (TextUtils.isEmpty(formatted)) {
			formatted = "";
		}

		JSONObject serverData = null;
		if (cache != null) {
			// checkState throws IllegalStateException for packed data; json may still be null if
			// it failed to parse.
			Preconditions.checkState(cache.unpacked, "data is not unpacked");
			serverData = cache.json;
		}

		if (contactInfo != null || serverData != null) {
			profile = new CallerProfile(contactInfo, serverData);
		} else {
			profile = null;
		}

		if (cache != null) {
			Preconditions.checkState(cache.unpacked, "data is not unpacked");
			comments = cache.comments.toArray(new CommentInfo[0]);
			Preconditions.checkState(cache.unpacked, "data is not unpacked");
			summary = cache.summary;
			// cache.timestamp must be set because it is unboxed here; with no stored data the
			// timestamp is 0, which the cache treats as already expired.
			timestamp = cache.timestamp.longValue();
		} else {
			comments = new CommentInfo[0];
			summary = null;
			timestamp = 0;
		}

		this.phoneNumber = number;
		this.formattedNumber = formatted;

		boolean isVoicemail = false;
		if (!TextUtils.isEmpty(number)) {
			// The voicemail number is read once and kept in a static field; it is set to empty
			// first, so a missing permission or telephony service is not retried on every call.
			if (PhoneNumbers.voicemailNumber == null) {
				PhoneNumbers.voicemailNumber = "";
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					if (tm != null) {
						PhoneNumbers.voicemailNumber = tm.getVoiceMailNumber();
					}
				}
			}
			isVoicemail = PhoneNumberUtils.compare(context, number, PhoneNumbers.voicemailNumber);
		}
		this.isVoicemail = isVoicemail;

		// Priority: unknown-caller text for an empty number, then the profile name, then the
		// voicemail text, then the formatted number.
		if (TextUtils.isEmpty(this.phoneNumber)) {
			this.displayName = context.getString(R.string.text_call_unknown);
		} else if (this.hasContactName()) {
			this.displayName = this.profile.displayName;
		} else if (isVoicemail) {
			this.displayName = context.getString(R.string.text_call_voicemail);
		} else {
			this.displayName = this.formattedNumber;
		}
	}
}
