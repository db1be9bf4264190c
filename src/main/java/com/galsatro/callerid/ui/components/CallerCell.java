/*
 * Renders one caller row of a list. inflate builds the cell from its layout and wires the child
 * views and click listeners, and bind then fills those views from a CallerInfo, recent calls and a
 * blocked flag. bind has to come after inflate because it uses the view fields that inflate
 * assigns. Comment chips pass through addComment, which formats each one with formatComment and
 * limits the container to four views. A pre-draw listener, registered once per live tree observer,
 * replaces the expanded name icon with the collapsed one when the name wraps or is ellipsized.
 */
package com.galsatro.callerid.ui.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.text.Layout;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.comments.CallerCellCallContactListener;
import app.comments.CallerCellClickListener;
import app.comments.CallerCellMoreOptionsListener;
import app.callerid.lookup.CallerInfo;

import com.galsatro.callerid.R;
import com.galsatro.callerid.ui.data.CallLogCall;
import com.google.android.flexbox.FlexboxLayout;

import java.util.List;
import java.util.Locale;

public class CallerCell extends ConstraintLayout {

	/**
	 * Supplied on each bind; canCallContact decides whether the call button can appear.
	 */
	public interface CellActions {
		boolean canCallContact();
		void lookupNumber(String number);
	}

	/**
	 * Inflates without attaching to parent, so the caller adds the view itself; the cast requires
	 * the root of cell_caller to be a CallerCell.
	 */
	public static CallerCell inflate(ViewGroup parent) {
		CallerCell cell = (CallerCell) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_caller, parent, false);
		Context context = cell.getContext();

		cell.setOnClickListener(new CallerCellClickListener(cell, context));
		cell.avatar = (AvatarView) cell.findViewById(R.id.contact_badge);
		cell.nameView = (TextView) cell.findViewById(R.id.contact_name);
		cell.numberView = (TextView) cell.findViewById(R.id.number);
		cell.commentsContainer = (FlexboxLayout) cell.findViewById(R.id.comments_container);
		cell.ratingView = (TextView) cell.findViewById(R.id.rating);
		cell.categoryView = (TextView) cell.findViewById(R.id.category);
		cell.callsBlock = (LinearLayout) cell.findViewById(R.id.calls_block);
		cell.detailsView = (TextView) cell.findViewById(R.id.details);
		cell.detailsBlock = cell.findViewById(R.id.details_block);
		cell.blockedIcon = cell.findViewById(R.id.blocked);
		cell.callContactButton = cell.findViewById(R.id.call_contact);
		cell.callContactButton.setOnClickListener(new CallerCellCallContactListener(cell));

		final View optionsButton = cell.findViewById(R.id.more_options);
		optionsButton.setOnClickListener(new CallerCellMoreOptionsListener(cell, context));

		cell.googleAttribution = cell.findViewById(R.id.google_attribution);

		return cell;
	}

	/**
	 * Null or empty input comes back unchanged. Otherwise the text is trimmed, and every run of
	 * spaces and newlines becomes a single space before any shortening or quoting.
	 */
	public static String formatComment(String comment, boolean allowTrimming, boolean addQuotes) {
		if (TextUtils.isEmpty(comment)) return comment;

		comment = comment.trim()
				.trim()
				.replaceAll("[ \n]+", " ");

		// Text made only of whitespace is empty by now and returns before any quotes are added.
		if (comment.isEmpty()) return comment;

		final int MAX_EXTRA_CHARS = 20;
		// The cut keeps 19 characters plus the ellipsis: a 30-character comment becomes 20
		// characters, and one of exactly 20 stays whole.
		if (allowTrimming && comment.length() > MAX_EXTRA_CHARS) {
			comment = comment.substring(0, MAX_EXTRA_CHARS - 1) + "…";
		}
		return addQuotes
				? "\"" + comment + "\""
				: comment;
	}

	/**
	 * Returns false only when the container already holds four views, telling the caller to stop;
	 * a null or blank comment adds nothing but still returns true.
	 */
	@SuppressLint("SetTextI18n")
	public final boolean addComment(String comment) {
		final int commentsCount = this.commentsContainer.getChildCount();

		final int MAX_COMMENT_VIEWS = 4;

		//Don't add more than 3 comments
		if (commentsCount >= MAX_COMMENT_VIEWS) {
			return false;
		}

		if (comment == null) {
			return true;
		}

		// When 0 to 2 views already exist, the comment is shortened and quoted; at 3 a bare
		// ellipsis takes its place, so at most three real comments ever show.
		comment = commentsCount < MAX_COMMENT_VIEWS - 1
				? formatComment(comment, true, true)
				: "…";

		// Skipping empty results keeps a blank chip from using up a slot.
		if (TextUtils.isEmpty(comment)) {
			return true;
		}

		final Context context = this.getContext();

		//Populate layout
		TextView commentView = (TextView) LayoutInflater.from(context).inflate(
				R.layout.view_comment_inlist,
				this.commentsContainer,
				false);
		commentView.setText(comment);

		//Add to layout
		FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.commentsContainer.addView(commentView, params);

		return true;
	}

	/**
	 * Set by bind to true when a profile exists whose sourceType isn't 1; the pre-draw check acts
	 * only while it is true.
	 */
	public boolean expanded = false;

	/**
	 * The drawable goes after the name, on the right in LTR and on the left otherwise; null
	 * removes it.
	 */
	public final void setName(String name, Drawable moreDrawable) {
		nameView.setText(name);

		boolean isRtl = getLayoutDirection() != View.LAYOUT_DIRECTION_LTR;
		if (!isRtl) {
			nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, moreDrawable, null);
		} else {
			nameView.setCompoundDrawablesWithIntrinsicBounds(moreDrawable, null, null, null);
		}
	}

	public AvatarView avatar;
	public TextView nameView;
	public TextView numberView;
	public FlexboxLayout commentsContainer;
	public TextView ratingView;
	public TextView categoryView;
	public LinearLayout callsBlock;
	public TextView detailsView;
	public View detailsBlock;
	public ImageView blockedIcon;
	public View googleAttribution;
	public View callContactButton;

	public CellActions cellActions = null;

	public CallerInfo info;

	/**
	 * Reset to 0 on each bind, so the pre-draw check runs at most once per bind.
	 */
	public int preDrawAttempts = 0;
	public ViewTreeObserver preDrawObserver = null;

	public CallerCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bind(CallerInfo callerInfo, List<CallLogCall> calls, boolean isBlocked, CellActions actions) {
		info = callerInfo;
		preDrawAttempts = 0;
		cellActions = actions;
		// A tree observer can die when the view tree changes. A listener is added only on the
		// first bind or after that happens, so rebinding a reused cell doesn't stack listeners.
		if (preDrawObserver == null || !preDrawObserver.isAlive()) {
			preDrawObserver = nameView.getViewTreeObserver();
			preDrawObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					if (!CallerCell.this.expanded || preDrawAttempts > 0) return true;
					final Layout layout = nameView.getLayout();
					// layout stays null until the text is measured; the check waits for a later
					// frame without using up its attempt.
					if (layout == null) return true;

					++preDrawAttempts;
					boolean isEllipsized = layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
					if (isEllipsized || layout.getLineCount() > 1) {
						Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_callerid_collapsed);
						setName(CallerCell.this.info.displayName, drawable);
					}

					// Returning false cancels this frame so the name can be drawn with the new
					// icon; with preDrawAttempts now 1, the next pass draws normally.
					return false;
				}
			});
		}

		callContactButton.setVisibility(actions.canCallContact() && !TextUtils.isEmpty(callerInfo.phoneNumber)
				? View.VISIBLE
				: View.GONE);

		Context context = this.getContext();

		// Clearing first removes icons left by an earlier bind of a reused cell.
		callsBlock.removeAllViews();
		if (calls != null && !calls.isEmpty()) {
			detailsBlock.setVisibility(View.VISIBLE);

			for (int i = 0; i < 3 && i < calls.size(); ++i) {
				final CallLogCall call = calls.get(i);


				ImageView callIcon = new ImageView(getContext());
				int callDrawableId;
				int callColorId;
				// Outgoing and voicemail share the made icon; missed, rejected and blocked share
				// the missed icon in the failed colour; incoming and any unknown type get the
				// received icon.
				switch (call.type) {
					case CallLog.Calls.OUTGOING_TYPE:
						callDrawableId = R.drawable.ic_call_made_tiny_white_12dp;
						callColorId = R.color.colorCallDone;
						break;

					case CallLog.Calls.MISSED_TYPE:
						callDrawableId = R.drawable.ic_call_missed_tiny_white_12dp;
						callColorId = R.color.colorCallFailed;
						break;

					case CallLog.Calls.VOICEMAIL_TYPE:
						callDrawableId = R.drawable.ic_call_made_tiny_white_12dp;
						callColorId = R.color.colorCallDone;
						break;

					//Call was rejected by user.
					case CallLog.Calls.REJECTED_TYPE:

					//The call was blocked by user and not allowed to ring on the device.
					case CallLog.Calls.BLOCKED_TYPE:
						callDrawableId = R.drawable.ic_call_missed_tiny_white_12dp;
						callColorId = R.color.colorCallFailed;
						break;

					case CallLog.Calls.INCOMING_TYPE:
					default:
						callDrawableId = R.drawable.ic_call_received_tiny_white_12dp;
						callColorId = R.color.colorCallDone;

						break;
				}

				callIcon.setImageDrawable(ContextCompat.getDrawable(context, callDrawableId));

				// SRC_IN paints the colour over the icon's shape and keeps its transparency.
				callIcon.setColorFilter(ContextCompat.getColor(context, callColorId), PorterDuff.Mode.SRC_IN);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
				callIcon.setLayoutParams(lp);

				callsBlock.addView(callIcon);

			}
		} else {
			detailsBlock.setVisibility(View.GONE);
		}

		// The number shows only when the caller has a contact name and a non-empty formatted
		// number.
		if (!callerInfo.hasContactName() || TextUtils.isEmpty(callerInfo.formattedNumber)) {
			numberView.setVisibility(View.GONE);
		} else {
			numberView.setText(callerInfo.formattedNumber);
			numberView.setVisibility(View.VISIBLE);
		}

		if (calls != null && !calls.isEmpty()) {
			StringBuilder details = new StringBuilder();

			// Because only three icons show, the total count is prefixed when there are more; five
			// calls give "(5), " followed by the time of calls.get(0).
			if (calls.size() > 3)
				details.append(String.format(Locale.getDefault(), "(%d), ", calls.size()));

			details.append(DateUtils.formatDateTime(context, calls.get(0).date, DateUtils.FORMAT_SHOW_TIME));

			detailsBlock.setVisibility(View.VISIBLE);
			detailsView.setText(details.toString());
		} else {
			detailsBlock.setVisibility(View.GONE);
		}

		this.avatar.bind(callerInfo);

		// Must be set before setName below and before the pre-draw pass, since both read it.
		expanded = callerInfo.profile != null && callerInfo.profile.sourceType != 1;

		{
			Drawable d = null;
			if (expanded) {
				d = ContextCompat.getDrawable(getContext(), R.drawable.ic_callerid_expanded);
			}
			setName(callerInfo.displayName, d);
		}

		blockedIcon.setVisibility(isBlocked
				? View.VISIBLE
				: View.GONE);

		// The summary goes first, then comments in order until addComment reports the container
		// full.
		this.commentsContainer.removeAllViews();
		boolean commentsVisible = false;

		if (callerInfo.summary != null) {
			addComment(callerInfo.summary.text);
			// The container becomes visible whenever a summary exists, even if its text added no
			// chip.
			commentsVisible = true;
		}

		for (CallerInfo.CommentInfo ci : callerInfo.comments) {
			commentsVisible = true;
			if (!addComment(ci.text)) break;
		}

		this.commentsContainer.setVisibility(commentsVisible
				? View.VISIBLE
				: View.GONE);

		// Without a profile, score 0 hides the rating and category 1 hides the category label.
		int score = callerInfo.profile == null
				? 0
				: callerInfo.profile.score;

		int category = callerInfo.profile == null
				? 1
				: callerInfo.profile.callerType;

		boolean ratingVisible = score != 0;
		if (ratingVisible) {
			this.ratingView.setVisibility(View.VISIBLE);
			this.ratingView.setText(String.format(Locale.getDefault(), "%d", CallerInfo.scoreToStars(score)));
		} else {
			this.ratingView.setVisibility(View.GONE);
		}

		boolean categoryVisible = category != 1;
		if (categoryVisible) {
			this.categoryView.setVisibility(View.VISIBLE);
			this.categoryView.setText(CallerInfo.getCategoryName(getContext(), category));
		} else {
			this.categoryView.setVisibility(View.GONE);
		}

		// The attribution view shows only when the profile's sourceType is 4.
		boolean googleAttributionVisible = callerInfo.profile != null && callerInfo.profile.sourceType == 4;
		if (googleAttributionVisible) {
			this.googleAttribution.setVisibility(View.VISIBLE);
		} else {
			this.googleAttribution.setVisibility(View.GONE);
		}
	}

}
