package com.galsatro.callerid.ui.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import app.callerid.lookup.CallerInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.galsatro.callerid.App;
import com.galsatro.callerid.R;

/**
 * Shows a voicemail icon, coloured initials, or a profile image for one CallerInfo.
 */
public class AvatarView extends AvatarImageView {
	public CallerInfo contactInfo;
	/**
	 * URL of the last started load; a rebind with the same URL skips both the redraw and the
	 * reload.
	 */
	public String lastUrl = null;

	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bind(CallerInfo ci) {
		contactInfo = ci;

		if (ci.isVoicemail) {
			setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_voicemail_thumbnail));
			lastUrl = null;
		} else {
			Object model = null;
			boolean isContact = false;
			String url = null;
			if (ci.profile != null) {
				url = ci.profile.imageUrl;
				if (url != null) {
					model = url;
					// Images with a lookupKey load without the Authorization header built below.
					isContact = ci.profile.lookupKey != null;
				}
			}

			//If we already have the image loaded, do not reload it
			if (model == null || !url.equals(lastUrl)) {
				String initials = "?";
				// initials must be non-null whenever profile is set; an empty value shows "?".
				if (ci.profile != null && !ci.profile.initials.isEmpty()) {
					initials = ci.profile.initials;
				}

				// lookupKey takes precedence over displayName as the colour key.
				String colorKey = ci.displayName;
				if (ci.profile != null && ci.profile.lookupKey != null) {
					colorKey = ci.profile.lookupKey;
				}
				final int[] color = new int[]{
						-2407369,
						-1499549,
						-6543440,
						-10011977,
						-12627531,
						-12417548,
						-16540699,
						-16738393,
						-16738680,
						-15753896,
						-9920712,
						-1086464,
						-43230,
						-9079435,
				};


				int bgColor;
				// A null or empty key always gets the last palette entry.
				if (TextUtils.isEmpty(colorKey))
					bgColor = color[color.length - 1];
				else
					bgColor = color[Math.abs(colorKey.hashCode() % color.length)];

				// Redraws only when the initials or the colour differ from those shown.
				setTextAndColor(initials, bgColor);

				//Save the url
				lastUrl = url;

				//Load the image
				if (model != null) {
					if (!isContact) {
						// The token is read when the request runs, not when bind runs.
						model = new GlideUrl(ci.profile.imageUrl, new LazyHeaders.Builder()
								.addHeader("Authorization", () -> "Bearer " + App.getApiClient(getContext()).getIdToken())
								.build());
					}

					Glide.with(this).load(model).fitCenter().into(this);
				}
			}
		}
	}
}
