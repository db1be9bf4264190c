package com.galsatro.callerid.ui.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.callerid.lookup.CallerInfo;

import b.c.a.b_2;
import b.c.a.h_2;
import b.c.a.l.u.g_2;
import b.c.a.l.u.i_2;
import b.c.a.l.u.j_2;
import b.c.a.l.v.c.k_2;
import b.c.a.m.p;
import b.c.a.p.j.e_2;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;

import e.m.b.n;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Shows a voicemail icon, coloured initials, or a profile image for one CallerInfo.
 */
public class AvatarView extends f.a.a.a.a.a {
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
			setDrawable(e.i.c.a.c(getContext(), R.drawable.bg_voicemail_thumbnail));
		} else {
			Object model = null;
			boolean isContact = false;
			String url = null;
			if (ci.profile != null) {
				url = ci.profile.imageUrl;
				if (url != null) {
					model = url;
					// Images with a photoUri load without the Authorization header built below.
					isContact = ci.profile.photoUri != null;
				}
			}

			//If we already have the image loaded, do not reload it
			if (model == null || !url.equals(lastUrl)) {
				String initials = "?";
				// initials must be non-null whenever profile is set; an empty value shows "?".
				if (ci.profile != null && !ci.profile.initials.isEmpty()) {
					initials = ci.profile.initials;
				}

				// photoUri takes precedence over displayName as the colour key.
				String colorKey = ci.displayName;
				if (ci.profile != null && ci.profile.photoUri != null) {
					colorKey = ci.profile.photoUri;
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

				// Despite its name, updateLetter ends true only when r is 1 and z and s already
				// hold these initials and colour; only then is invalidate skipped.
				boolean updateLetter = this.r == 1;
				if (updateLetter) {
					String oldLetter = this.z;
					updateLetter = (initials == null ? oldLetter == null : initials.equals(oldLetter))
							&& (bgColor == this.s);
				}

				if (!updateLetter) {
					this.z = initials;
					this.s = bgColor;
					this.r = 1;
					invalidate();
				}

				//Save the url
				lastUrl = url;

				//Load the image
				if (model != null) {
					if (!isContact) {
						final String imageUrl = ci.profile.imageUrl;

						j_2.a headerBuilder = new j_2.a();
						i_2 authHeader = new i_2() {
							@Override
							public String a() {
								// The token is read inside a(), not when bind runs.
								return "Bearer " + App.getDatabase(getContext()).getAuthToken();
							}
						};
						headerBuilder.a();
						List<i_2> authHeaders = headerBuilder.d.get("Authorization");
						if (authHeaders == null) {
							authHeaders = new ArrayList<i_2>();
							headerBuilder.d.put("Authorization", authHeaders);
						}

						authHeaders.add(authHeader);
						headerBuilder.c = true;

						Map<String, List<i_2>> headers = headerBuilder.d;
						j_2 glideHeaders = new j_2(headers);
						model = new g_2(imageUrl, glideHeaders);
					}

					Context context = getContext();
					Objects.requireNonNull(context,
							"You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
					p retriever = b_2.b(context).s;
					Objects.requireNonNull(retriever);

					//Find the request manager matching the lifecycle of this view
					h_2 requestManager;
					// When h() is true the load is tied to the application context, not to any
					// activity or fragment.
					if (b.c.a.r.j_2.h()) {
						requestManager = retriever.f(getContext().getApplicationContext());
					} else {
						Objects.requireNonNull(getContext(),
								"Unable to obtain a request manager for a view without a Context");
						Activity activity = p.a(getContext());
						if (activity != null) {
							if (activity instanceof n) {
								n fragmentActivity = (n) activity;

								// Cleared before and after the lookup so no view-to-fragment
								// entries carry over between calls.
								retriever.g.clear();
								p.c(fragmentActivity.y().M(), retriever.g);
								View root = fragmentActivity.findViewById(android.R.id.content);

								Fragment result = null;
								// Walks up from this view toward the content root; the first
								// ancestor mapped to a fragment picks that fragment.
								for (View v = this; !v.equals(root); v = (View) v.getParent()) {
									result = retriever.g.getOrDefault(v, null);
									if (result != null || !(v.getParent() instanceof View)) {
										break;
									}
								}

								retriever.g.clear();

								if (result != null) {
									Objects.requireNonNull(result.p(),
											"You cannot start a load on a fragment before it is attached or after it is destroyed");
									if (b.c.a.r.j_2.h()) {
										requestManager = retriever.f(result.p().getApplicationContext());
									} else {
										if (result.l() != null) {
											retriever.j.a(result.l());
										}
										FragmentManager manager = result.o();
										requestManager = retriever.k(result.p(), manager, result, result.L());
									}
								} else {
									// No enclosing fragment was found, so the activity's lifecycle
									// is used.
									requestManager = retriever.g(fragmentActivity);
								}
							} else {
								retriever.h.clear();
								retriever.b(activity.getFragmentManager(), retriever.h);
								View root = activity.findViewById(android.R.id.content);

								android.app.Fragment result = null;
								for (View v = this; !v.equals(root); v = (View) v.getParent()) {
									result = retriever.h.getOrDefault(v, null);
									if (result != null || !(v.getParent() instanceof View)) {
										break;
									}
								}

								retriever.h.clear();

								if (result == null) {
									requestManager = retriever.e(activity);
								} else {
									if (result.getActivity() == null) {
										throw new IllegalArgumentException(
												"You cannot start a load on a fragment before it is attached");
									}
									if (!b.c.a.r.j_2.h()) {
										if (result.getActivity() != null) {
											retriever.j.a(result.getActivity());
										}
										android.app.FragmentManager childFragmentManager = result.getChildFragmentManager();
										requestManager = retriever.d(result.getActivity(),
												childFragmentManager, result, result.isVisible());
									} else {
										requestManager = retriever.f(result.getActivity().getApplicationContext());
									}
								}
							}
						} else {
							// The context is not backed by an Activity, so the application context
							// is used.
							requestManager = retriever.f(getContext().getApplicationContext());
						}
					}

					Objects.requireNonNull(requestManager);
					b_2 glide = requestManager.m;
					Class<Drawable> resourceClass = Drawable.class;
					Context requestContext = requestManager.n;
					b.c.a.p.a sourceRequest = new b.c.a.g_2<>(glide, requestManager, resourceClass, requestContext).w(model);
					Objects.requireNonNull(sourceRequest);
					k_2 strategy = k_2.a;
					b.c.a.p.a options = sourceRequest.n(strategy, new b.c.a.l.v.c.p());
					options.J = true;
					b.c.a.g_2 r = (b.c.a.g_2) options;

					b.c.a.r.j_2.a();

					b.c.a.p.a viewOptions;
					if (b.c.a.p.a.e(r.l, 2048) || !r.y || getScaleType() == null)
						viewOptions = r;
					else {
						switch (getScaleType()) {
							case CENTER_CROP:
								// Scale-type transformations go on a clone, leaving r's own
								// options unchanged.
								viewOptions = r.clone()
										.f(k_2.c, new b.c.a.l.v.c.i_2());
								break;
							case CENTER_INSIDE:
								viewOptions = r.clone()
										.f(k_2.b_4, new b.c.a.l.v.c.j_2());
								viewOptions.J = true;
								break;
							case FIT_CENTER:
							case FIT_START:
							case FIT_END:
								viewOptions = r.clone()
										.f(strategy, new b.c.a.l.v.c.p());
								viewOptions.J = true;
								break;
							case FIT_XY:
								viewOptions = r.clone()
										.f(k_2.b_4, new b.c.a.l.v.c.j_2());
								viewOptions.J = true;
								break;
							default:
								viewOptions = r;
								break;
						}
					}

					b.c.a.d_2 glideContext = r.O;
					Class transcodeClass = r.N;
					Objects.requireNonNull(glideContext.d);
					e_2 target;
					if (Bitmap.class.equals(transcodeClass)) {
						target = new b.c.a.p.j.b_2(this);
					} else {
						// Any transcode class other than Bitmap or a Drawable subtype throws.
						if (!Drawable.class.isAssignableFrom(transcodeClass)) {
							throw new IllegalArgumentException(
									"Unhandled class: " + transcodeClass + ", try .as*(Class).transcode(ResourceTranscoder)");
						}
						target = new b.c.a.p.j.d_2(this);
					}

					r.v(target, null, viewOptions, b.c.a.r.e_2.a);
				}
			}
		}
	}
}
