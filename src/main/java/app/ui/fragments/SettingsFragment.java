package app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceInflater;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import app.analytics.Analytics;
import app.data.AppPreferences;
import app.settings.MainPrefsFragment;
import app.sync.ConnectWorkScheduler;
import app.util.PermissionUtils;
import app.util.SupportUtils;

import com.galsatro.callerid.R;
import com.galsatro.callerid.data.offline.DownloadDatabaseWork;
import com.galsatro.callerid.data.offline.OfflineDatabase;
import com.galsatro.callerid.ui.activities.tutorial.TutorialCustomPowerManagement;
import com.galsatro.callerid.ui.preferences.ButtonPreference;

import java.io.File;
import java.net.MalformedURLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen. Also shows the progress or outcome of the offline database download in a
 * preference summary.
 */
public class SettingsFragment
	extends MainPrefsFragment
{
	/**
	 * Binds to the Looper of the thread that constructs the fragment, so posted work runs on that
	 * thread.
	 */
	public final Handler handler = new Handler();
	public final OfflineStatsObserver statsObserver = new OfflineStatsObserver();

	/**
	 * Logs code 30 when the feature is enabled and 31 when disabled.
	 */
	private class NizeConnectPreferenceListener
			implements Preference.OnPreferenceChangeListener
	{
		private final SettingsFragment fragment;
		private final Activity activity;
		private final AppPreferences prefs;

		public NizeConnectPreferenceListener(SettingsFragment fragment,
											 Activity activity,
											 AppPreferences prefs)
		{
			this.fragment = fragment;
			this.activity = activity;
			this.prefs = prefs;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// A non-Boolean value is accepted without logging or rescheduling.
			if (newValue instanceof Boolean) {
				Analytics.logCode(
						(Boolean)newValue ? 30 : 31,
						SupportUtils.getDeviceInfo(),
						null);
				// Change listeners run before the new value is stored. Posting delays the
				// rescheduling until after this returns true and the value is saved.
				fragment.handler.post(new NizeConnectRunnable(this));
			}
			return true;
		}

		private class NizeConnectRunnable implements Runnable {
			private final NizeConnectPreferenceListener listener;

			public NizeConnectRunnable(NizeConnectPreferenceListener listener) {
				this.listener = listener;
			}

			@Override
			public void run() {
				ConnectWorkScheduler.scheduleConnectSync(listener.activity, listener.prefs);
			}
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		final PreferenceManager prefMgr = this.i0;
		// Fails fast with a clear message when the preference manager is not yet set up.
		if (prefMgr == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		// Inflate the preference hierarchy and install it as the root screen
		final Context context = p();
		PreferenceScreen preferenceScreen = this.i0.g;
		int layoutId = R.xml.preferences;

		final PreferenceScreen screen;

		prefMgr.e = true;
		PreferenceInflater inflater = new PreferenceInflater(context, prefMgr);
		XmlResourceParser parser = context.getResources().getXml(layoutId);
		try {
			screen = (PreferenceScreen)inflater.inflate(parser, preferenceScreen);
		} finally {
			parser.close();
		}
		screen.s(prefMgr);
		SharedPreferences.Editor editor = prefMgr.d;
		if (editor != null) {
			editor.apply();
		}

		prefMgr.e = false;

		boolean rootChanged = false;

		final PreferenceManager prefMgr2 = this.i0;
		final PreferenceGroup oldRoot = prefMgr2.g;
		// When inflation returns the same screen object, no swap happens and no message is queued.
		if (screen != oldRoot) {
			if (oldRoot != null) {
				oldRoot.w();
			}
			prefMgr2.g = screen;
			rootChanged = true;
		}

		if (rootChanged) {
			k0 = true;
			// The hasMessages check keeps at most one pending message 1 in the queue.
			if (l0 && !n0.hasMessages(1)) {
				n0.obtainMessage(1).sendToTarget();
			}
		}

		final Activity activity = l();
		final AppPreferences prefs = new AppPreferences(activity);

		final TwoStatePreference appThemeIsDark = (TwoStatePreference) findPreference("appThemeIsDark");
		appThemeIsDark.p = new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference p1, Object p2)
			{
				// Runs 100 ms later so the new theme value is stored before the activity is
				// recreated.
				handler.postDelayed(new Runnable() {
						public void run() {
							if (activity != null)
							{
								activity.recreate();
							}
						}
					}, 100);
				return true;
			}
		};

		final Preference btnGoToAppPermissions = findPreference("goToAppPermissions");
		// Below API 23 there are no runtime permissions and no overlay permission screen.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			btnGoToAppPermissions.J(false);
		setButtonClickListener(btnGoToAppPermissions, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PermissionUtils.openAppSettings(l());
				}
			});
		final Preference btnGoToAppOverlaySettings = findPreference("goToAppOverlaySettings");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			btnGoToAppOverlaySettings.J(false);
		setButtonClickListener(btnGoToAppOverlaySettings, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PermissionUtils.openOverlaySettings(l());
				}
			});
		final Preference btnGoToCustomPowerManagement = findPreference("goToCustomPowerManagement");
		final TutorialCustomPowerManagement.PowerManagementVendor powerVendor = TutorialCustomPowerManagement.findVendor(l());
		// With no recognised vendor, no click listener is attached.
		if (powerVendor == null)
			btnGoToCustomPowerManagement.J(false);
		else
			setButtonClickListener(btnGoToCustomPowerManagement, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						powerVendor.launchSettings(l());
					}
				});

		setButtonClickListener(findPreference("goToToS"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When no app can open the link, the exception is swallowed.
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(F(R.string.link_tos)));
					try {
						startActivity(intent);
					}
					catch (Exception ex) {
						//IGNORE
					}
				}
			});
		setButtonClickListener(findPreference("goToPP"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(F(R.string.link_pp)));
					try {
						startActivity(intent);
					}
					catch (Exception ex) {
						//IGNORE
					}
				}
			});

		//Battery management
		final Preference btnIgnoreBatteryOptimization = findPreference("goToIgnoreBatteryOptimization");
		if (!PermissionUtils.canIgnoreBatteryOptimizations(p())) {
			btnIgnoreBatteryOptimization.J(false);
		}
		else {
			setButtonClickListener(btnIgnoreBatteryOptimization, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PermissionUtils.openBatterySettings(l());
				}
			});
		}

		//Offline database
		setButtonClickListener(findPreference("downloadOfflineDatabase"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadDatabaseWork.enqueue(p());
			}
		});

		final boolean showStabilityOptions = PermissionUtils.canIgnoreBatteryOptimizations(p());
		final Preference stabilityPrefsCategory = findPreference("categoryStability");
		if (stabilityPrefsCategory != null)
			stabilityPrefsCategory.J(showStabilityOptions);

		final TwoStatePreference disableBatteryOptimization = (TwoStatePreference) findPreference("disableBatteryOptimization");
		if (disableBatteryOptimization != null)
			disableBatteryOptimization.J(showStabilityOptions);

		final TwoStatePreference connectEnabledPref = (TwoStatePreference) findPreference("nizeConnectEnabled");
		connectEnabledPref.p = new NizeConnectPreferenceListener(this, activity, prefs);
	}

	/**
	 * A null or non-ButtonPreference button is silently skipped, since instanceof is false for
	 * both.
	 */
	public void setButtonClickListener(Preference btn, View.OnClickListener listener) {
		if (btn instanceof ButtonPreference)
			((ButtonPreference)btn).clickListener = listener;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	}

	@Override
	public void h0() {
		Q = true;

		// Must use the same work name as m0, or the observer is not detached.
		WorkManagerImpl.d(p()).f("NizeDownloadOfflineDatabase").k(statsObserver);
	}

	/**
	 * A failure message survives one extra update. After FAILED, the next update without a summary
	 * skips the stored info, then resets the flag.
	 */
	public class OfflineStatsObserver implements Observer<List<WorkInfo>> {
		public boolean failed = false;

		@Override
		public void onChanged(List<WorkInfo> workInfos) {
			String summary = null;

			final Context context = p();
			if (context != null) {
				// Only the first WorkInfo counts. An empty list falls through to the stored
				// database info.
				final WorkInfo work = workInfos.isEmpty() ? null : workInfos.get(0);

				if (work != null) {
					final WorkInfo.State state = work.b_4;

					// RUNNING shows a status text from the work info. BLOCKED and ENQUEUED show
					// the queued message.
					if (state == WorkInfo.State.RUNNING) {
						summary = work.e.b("status");
					} else if (state == WorkInfo.State.BLOCKED || state == WorkInfo.State.ENQUEUED) {
						summary = context.getString(R.string.pref_summary_offlineDatabaseStats_enqueued);
					} else {
						if (state == WorkInfo.State.FAILED) {
							summary = context.getString(R.string.pref_summary_offlineDatabaseStats_failed, work.c.b("status"));
							failed = true;
						}

						WorkManagerImpl.d(p()).h();
					}
				}

				if (summary == null) {
					if (!failed) {
						OfflineDatabase.RegionalDbInfo dbInfo;

						final Context appContext = p();
						// This is the same file name that
						// PreferenceManager.getDefaultSharedPreferences uses.
						final SharedPreferences prefs = appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
						try {
							// A missing key yields "", which makes JSONObject throw. A missing
							// file is treated the same way, and both lead to the "unknown"
							// summary.
							String offlineDbJson = prefs.getString("offlineDB", "");
							dbInfo = new OfflineDatabase.RegionalDbInfo(new JSONObject(offlineDbJson));
							final String filename = dbInfo.fileName;
							if (filename == null || !new File(OfflineDatabase.getDatabaseFile(appContext), filename).exists())
								dbInfo = null;
						} catch (JSONException | MalformedURLException ex) {
							dbInfo = null;
						}

						// A null description gives "unknown", an empty one gives "not available",
						// anything else gives "present".
						final String desc = dbInfo != null ? dbInfo.getDescription() : null;
						if (desc == null)
							summary = context.getString(R.string.pref_summary_offlineDatabaseStats_unknown);
						else if (desc.isEmpty())
							summary = context.getString(R.string.pref_summary_offlineDatabaseStats_not_available);
						else
							summary = context.getString(R.string.pref_summary_offlineDatabaseStats_present, desc);
					}

					failed = false;
				}
			}

			// The summary only changes when one was computed, so the previous text stays
			// otherwise.
			if (summary != null) {
				final Preference stats = findPreference("offlineDatabaseStats");
				stats.I(summary);
			}
		}
	}

	@Override
	public void m0() {
		Q = true;
		final Activity activity = l();

		final TwoStatePreference disableBatteryOptimization = (TwoStatePreference) findPreference("disableBatteryOptimization");
		if (disableBatteryOptimization != null) {
			boolean isOptimizedOn = PermissionUtils.isIgnoringBatteryOptimizations(activity);
			disableBatteryOptimization.M(isOptimizedOn);

			disableBatteryOptimization.p = new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if ((boolean)newValue)
						PermissionUtils.requestIgnoreBatteryOptimizations(activity);
					else
						PermissionUtils.openBatterySettings(activity);

					// Returning false rejects the change, so the switch reflects the system's real
					// state. m0 reloads that state on every call.
					return false;
				}
			};
		}

		// Paired with the removal in h0, which uses the same work name.
		WorkManagerImpl.d(p()).f("NizeDownloadOfflineDatabase").g(statsObserver);
	}

	@Override
	public void o0()
	{
		Q = true;
		final PreferenceManager prefsMgr = this.i0;

		prefsMgr.h = this;
		prefsMgr.i = this;

		l().setTitle(p().getString(R.string.title_settings));
	}
}
