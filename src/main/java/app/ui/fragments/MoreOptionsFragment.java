/*
 * Builds the screen of extra actions (settings, feedback, sharing the app, rating, sign-out) in
 * onCreateView and shows the app version. While started, it borrows the first TextView in the
 * activity's toolbar. There it shows the signed-in user's name with an account icon, or a generic
 * title with no icon, and onStop clears it again. Sign-out asks for confirmation first; Yes signs
 * out of Firebase, empties the caller-info caches and moves on to the next tutorial.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.comments.AppRaterBanner;
import app.comments.RateDialogCloseAction;
import app.callerid.lookup.CallerInfoCache;
import app.tutorial.TutorialUtils;
import app.util.PhoneNumbers;
import app.util.SupportUtils;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;
import com.galsatro.callerid.ui.activities.MainActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class MoreOptionsFragment extends androidx.fragment.app.Fragment
{
	/**
	 * Belongs to the activity's toolbar, not this fragment's layout, so anything set on it stays
	 * visible after the fragment leaves unless it is cleared.
	 */
	public TextView titleView;

	/**
	 * Puts the icon on the start side for the current layout direction. A resId of 0 removes the
	 * icon and its padding. Returns without changing anything until onStart has found a title view.
	 */
	public final void setTitleWithIcon(@DrawableRes int resId, @Nullable String text) {
		final Activity activity = getActivity();
		if (titleView == null)
			return;

		final int drawablePadding = (int) activity.getResources().getDimension(R.dimen.more_title_icon_padding);
		final int titleLeftPadding = (int) activity.getResources().getDimension(R.dimen.more_title_left_padding);
		// In a left-to-right layout the icon and its padding go on the left; otherwise both go on
		// the right, e.g. padding (0, 0, titleLeftPadding, 0).
		if (titleView.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
			titleView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
			if (resId == 0)
				titleView.setPadding(0, 0, 0, 0);
			else
				titleView.setPadding(titleLeftPadding, 0, 0, 0);
		}
		else {
			titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
			if (resId == 0)
				titleView.setPadding(0, 0, 0, 0);
			else
				titleView.setPadding(0, 0, titleLeftPadding, 0);
		}
		titleView.setCompoundDrawablePadding(drawablePadding);
		titleView.setText(text);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		final Context context = getContext();
		// Inflated without a parent, so the root's layout parameters from the XML are not resolved
		// against a container; the lint warning for that is suppressed above.
		final View view = inflater.inflate(R.layout.fragment_more_options, null);
		// Opening settings requires the host to be a MainActivity; any other host makes the cast
		// fail on click.
		view.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).replaceFragment(new SettingsFragment(), true);
			}
		});
		view.findViewById(R.id.contact_us).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SupportUtils.sendFeedback(context);
			}
		});

		view.findViewById(R.id.tell_friends).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.text_tell_friends_subject));
				// The format string puts the package name into the store address; %% prints a
				// single %, so the referrer text reads utm_source%3Dinapp_share.
				shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.text_tell_friends_body, String.format("https://play.google.com/store/apps/details?id=%s&referrer=utm_source%%3Dinapp_share", context.getPackageName())));

				// Starting the chooser can throw, for example when no activity handles the intent;
				// the click then does nothing.
				try {
					context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.title_tell_friends)));
				} catch (Exception ex) {
					//Ignore :(
				}
			}
		});

		view.findViewById(R.id.rate_app).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AppRaterBanner appRater = new AppRaterBanner(context, null);
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setCancelable(true);

				// The dialog is created before its content so the close action built next can hold
				// it and dismiss it; the view is attached afterwards.
				AlertDialog alertDialog = dialog.create();

				View view = appRater.buildView(true, new RateDialogCloseAction(appRater, alertDialog));

				alertDialog.setView(view);

				alertDialog.show();
			}
		});

		// The listener later casts this context to an Activity, which holds because a fragment's
		// context is its host activity.
		view.findViewById(R.id.signout).setOnClickListener(new SignOutClickListener(context));

		//Build
		((TextView)view.findViewById(R.id.version)).setText(String.format("Build %s", SupportUtils.getAppVersion(getContext())));

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Activity activity = getActivity();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// Uses the first TextView child only; if the toolbar has none, titleView keeps its
		// previous value and no title is set.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View child = toolbar.getChildAt(i);
			if (!(child instanceof TextView))
				continue;

			titleView = (TextView) child;
			// Name fallback order: display name, then the formatted phone number, then user.getEmail().
			// Each step runs only if the previous result is null or empty.
			String userName = null;
			FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
			if (user != null) {
				userName = user.getDisplayName();
				if (TextUtils.isEmpty(userName))
					userName = PhoneNumbers.formatNumber(user.getPhoneNumber());
				if (TextUtils.isEmpty(userName))
					userName = user.getEmail();
			}

			// Example: a signed-in user with only an email shows that email beside the account
			// icon; with no user the generic title appears without an icon.
			if (!TextUtils.isEmpty(userName))
				setTitleWithIcon(R.drawable.ic_account_white_24dp, userName);
			else
				setTitleWithIcon(0, activity.getString(R.string.title_more_options));
			break;
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Clears icon, padding and text from the shared toolbar title so the account name does not
		// carry over to the next screen.
		setTitleWithIcon(0, null);
	}

	/**
	 * Asks for confirmation first; Cancel has no listener and only dismisses the dialog.
	 */
	private class SignOutClickListener implements View.OnClickListener
	{
		private final Context context;

		public SignOutClickListener(Context context)
		{
			this.context = context;
		}

		@Override
		public void onClick(View v)
		{
			new android.app.AlertDialog.Builder(context)
					.setMessage(R.string.confirm_sign_out)
					.setPositiveButton(R.string.btn_yes, new SignOutConfirmListener(this))
					.setNegativeButton(R.string.btn_cancel, null)
					.show();
		}

		private class SignOutConfirmListener implements DialogInterface.OnClickListener {
			private final SignOutClickListener listener;

			public SignOutConfirmListener(SignOutClickListener listener) {
				this.listener = listener;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Runs only for the Yes button: signing out comes first, then both caches are
				// emptied, then the tutorial flow resumes on the host activity.
				FirebaseAuth.getInstance().signOut();

				// Drop everything cached for the signed-out account
				final CallerInfoCache cache = App.getCallerInfoCache(listener.context);
				cache.clearCache();
				// Also the server replies kept in the cache database
				cache.offlineCache.sessionManager.remoteCallerInfoDao.deleteAll();

				TutorialUtils.showNextTutorial((Activity) listener.context);
			}
		}
	}
}
