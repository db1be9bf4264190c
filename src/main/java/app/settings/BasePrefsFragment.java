/*
 * Supplies a PreferenceAdapter that carries the fragment's callback. listener must be assigned
 * before onCreateAdapter runs, or the adapter receives null.
 */
package app.settings;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BasePrefsFragment extends PreferenceFragmentCompat {
    public interface Callback {
    }

    public Callback listener;

    @Override
    public RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        return new PreferenceAdapter(preferenceScreen, listener);
    }
}
