/*
 * Adapter for a grouped preference list that keeps the fragment's callback next to the standard
 * PreferenceGroupAdapter behaviour.
 */
package app.settings;

import android.view.ViewGroup;

import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceViewHolder;

public class PreferenceAdapter extends PreferenceGroupAdapter {
    public BasePrefsFragment.Callback listener;

    public PreferenceAdapter(PreferenceGroup preferenceGroup, BasePrefsFragment.Callback listener) {
        super(preferenceGroup);
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder, int position) {
        // Binding is handed to the Preference at that position, so each preference fills its own
        // row; creating views is left to the superclass.
        getItem(position).onBindViewHolder(holder);
    }

    @Override
    public PreferenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return super.onCreateViewHolder(parent, viewType);
    }
}
