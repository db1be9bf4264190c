/*
 * Builds the settings screen from an XML preference hierarchy and wires buttons, switches and
 * visibility rules in onCreatePreferences. The shared handler defers two actions: recreating the
 * activity after a theme change, and scheduling sync after the connect switch changes. The offline
 * database entry's summary follows the WorkManager jobs of one unique work name. onResume attaches
 * statsObserver to statsLiveData and onPause detaches it, and onResume also reloads the battery
 * optimization switch from the system.
 */
package app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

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

public class SettingsFragment
	extends MainPrefsFragment
{
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that builds the
	 * fragment.
	 */
	public final Handler handler = new Handler();
	/**
	 * A single instance, so the observer removed in onPause is the same one added in onResume.
	 */
	public final OfflineStatsObserver statsObserver = new OfflineStatsObserver();
	public LiveData<List<WorkInfo>> statsLiveData;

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
			if (newValue instanceof Boolean) {
				// Logs code 30 when the switch is turned on and 31 when it is turned off, together
				// with device information.
				Analytics.logCode(
						(Boolean)newValue ? 30 : 31,
						SupportUtils.getDeviceInfo(),
						null);
				// Posted so scheduling runs after this method returns true and the preference has
				// stored the new value.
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
		// Inflate the preference hierarchy and install it as the root screen
		addPreferencesFromResource(R.xml.preferences);

		final Activity activity = getActivity();
		final AppPreferences prefs = new AppPreferences(activity);

		final TwoStatePreference appThemeIsDark = (TwoStatePreference) findPreference("appThemeIsDark");
		appThemeIsDark.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Posted with a 100 ms delay instead of run inline, so returning true lets the
				// preference store the new theme before the activity is recreated.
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
		});

		final Preference btnGoToAppPermissions = findPreference("goToAppPermissions");
		// Below API level M the button is hidden, though its click listener is still set.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			btnGoToAppPermissions.setVisible(false);
		setButtonClickListener(btnGoToAppPermissions, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PermissionUtils.openAppSettings(getActivity());
				}
			});
		final Preference btnGoToAppOverlaySettings = findPreference("goToAppOverlaySettings");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			btnGoToAppOverlaySettings.setVisible(false);
		setButtonClickListener(btnGoToAppOverlaySettings, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PermissionUtils.openOverlaySettings(getActivity());
				}
			});
		final Preference btnGoToCustomPowerManagement = findPreference("goToCustomPowerManagement");
		// Shown only when a known vendor is found for this device; otherwise the button is hidden
		// and gets no listener.
		final TutorialCustomPowerManagement.PowerManagementVendor powerVendor = TutorialCustomPowerManagement.findVendor(getActivity());
		if (powerVendor == null)
			btnGoToCustomPowerManagement.setVisible(false);
		else
			setButtonClickListener(btnGoToCustomPowerManagement, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						powerVendor.launchSettings(getActivity());
					}
				});

		setButtonClickListener(findPreference("goToToS"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opening the link can throw, for example when no app handles it; the click is
					// then ignored.
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_tos)));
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
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_pp)));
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
		if (!PermissionUtils.canIgnoreBatteryOptimizations(getContext())) {
			btnIgnoreBatteryOptimization.setVisible(false);
		}
		else {
			setButtonClickListener(btnIgnoreBatteryOptimization, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PermissionUtils.openBatterySettings(getActivity());
				}
			});
		}

		//Offline database
		setButtonClickListener(findPreference("downloadOfflineDatabase"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadDatabaseWork.enqueue(getContext());
			}
		});

		// Uses the same check as the battery button above, so the stability category and switch
		// appear exactly when that button does.
		final boolean showStabilityOptions = PermissionUtils.canIgnoreBatteryOptimizations(getContext());
		final Preference stabilityPrefsCategory = findPreference("categoryStability");
		if (stabilityPrefsCategory != null)
			stabilityPrefsCategory.setVisible(showStabilityOptions);

		final TwoStatePreference disableBatteryOptimization = (TwoStatePreference) findPreference("disableBatteryOptimization");
		if (disableBatteryOptimization != null)
			disableBatteryOptimization.setVisible(showStabilityOptions);

		final TwoStatePreference connectEnabledPref = (TwoStatePreference) findPreference("nizeConnectEnabled");
		// The listener gets the activity and the AppPreferences built above, and passes both to
		// the scheduler.
		connectEnabledPref.setOnPreferenceChangeListener(new NizeConnectPreferenceListener(this, activity, prefs));

		// One LiveData for the whole fragment, so onPause detaches what onResume attached.
		statsLiveData = WorkManager.getInstance(getContext()).getWorkInfosForUniqueWorkLiveData("NizeDownloadOfflineDatabase");
	}

	/**
	 * Only a ButtonPreference takes the listener; any other type, and null, are ignored because
	 * instanceof is false for them.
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
	public void onPause() {
		super.onPause();

		// Must use the same LiveData as onResume, or the observer is not detached.
		statsLiveData.removeObserver(statsObserver);
	}

	public class OfflineStatsObserver implements Observer<List<WorkInfo>> {
		/**
		 * Set when a run is seen as FAILED, and read on the next call that has no other summary.
		 */
		public boolean failed = false;

		@Override
		public void onChanged(List<WorkInfo> workInfos) {
			String summary = null;

			final Context context = getContext();
			if (context != null) {
				// Only the first WorkInfo is looked at; an empty list gives no work and goes
				// straight to the stored-database summary.
				final WorkInfo work = workInfos.isEmpty() ? null : workInfos.get(0);

				if (work != null) {
					final WorkInfo.State state = work.getState();

					if (state == WorkInfo.State.RUNNING) {
						// A running job reports its text under the progress key status; if that is
						// missing, summary stays null and the stored database is described
						// instead.
						summary = work.getProgress().getString("status");
					} else if (state == WorkInfo.State.BLOCKED || state == WorkInfo.State.ENQUEUED) {
						summary = context.getString(R.string.pref_summary_offlineDatabaseStats_enqueued);
					} else {
						if (state == WorkInfo.State.FAILED) {
							summary = context.getString(R.string.pref_summary_offlineDatabaseStats_failed, work.getOutputData().getString("status"));
							failed = true;
						}

						// Reached for every finished state (succeeded, failed or cancelled);
						// pruning removes finished work from WorkManager's records.
						WorkManager.getInstance(getContext()).pruneWork();
					}
				}

				if (summary == null) {
					if (!failed) {
						OfflineDatabase.RegionalDbInfo dbInfo;

						final Context appContext = getContext();
						// This file name is the one the default shared preferences use, so values
						// saved through the preference screen are read here.
						final SharedPreferences prefs = appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
						try {
							String offlineDbJson = prefs.getString("offlineDB", "");
							// Example: with no offlineDB entry the default empty string is not
							// valid JSON, the JSONException is caught and the summary reads
							// unknown.
							dbInfo = new OfflineDatabase.RegionalDbInfo(new JSONObject(offlineDbJson));
							final String filename = dbInfo.fileName;
							// A record naming a file that is no longer in the database directory
							// counts as no record; a record without a file name is kept.
							if (filename != null && !new File(OfflineDatabase.getDatabaseDir(appContext), filename).exists())
								dbInfo = null;
						} catch (JSONException | MalformedURLException ex) {
							dbInfo = null;
						}

						// No description gives the unknown text, an empty one the not-available
						// text, and any other is inserted into the present text.
						final String desc = dbInfo != null ? dbInfo.getDescription() : null;
						if (desc == null)
							summary = context.getString(R.string.pref_summary_offlineDatabaseStats_unknown);
						else if (desc.isEmpty())
							summary = context.getString(R.string.pref_summary_offlineDatabaseStats_not_available);
						else
							summary = context.getString(R.string.pref_summary_offlineDatabaseStats_present, desc);
					}

					// Trace: a FAILED call sets failed and shows the failure; a later call with
					// nothing running skips the block above, clears failed here and leaves the
					// failure summary in place.
					failed = false;
				}
			}

			// When the fragment is detached getContext returns null, summary stays null and the
			// preference is left alone.
			if (summary != null) {
				final Preference stats = findPreference("offlineDatabaseStats");
				stats.setSummary(summary);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		final Activity activity = getActivity();

		final TwoStatePreference disableBatteryOptimization = (TwoStatePreference) findPreference("disableBatteryOptimization");
		if (disableBatteryOptimization != null) {
			boolean ignoringOptimizations = PermissionUtils.isIgnoringBatteryOptimizations(activity);
			// The switch mirrors the system's current exemption state, not a stored value.
			disableBatteryOptimization.setChecked(ignoringOptimizations);

			disableBatteryOptimization.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Turning on asks the system for the exemption; turning off only opens the
					// battery settings screen for the user.
					if ((boolean)newValue)
						PermissionUtils.requestIgnoreBatteryOptimizations(activity);
					else
						PermissionUtils.openBatterySettings(activity);

					// Returning false rejects the change, so the switch reflects the system's real
					// state. onResume reloads that state on every call.
					return false;
				}
			});
		}

		// Paired with the removal in onPause, which uses the same LiveData.
		statsLiveData.observeForever(statsObserver);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Set on each start because the other fragments change the shared activity title.
		getActivity().setTitle(getContext().getString(R.string.title_settings));
	}
}
