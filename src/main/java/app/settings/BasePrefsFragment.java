package app.settings;

import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import e.u.f_2;

public abstract class BasePrefsFragment extends f_2 {
    public interface Callback {
    }

    public Callback listener;

    @Override
    public RecyclerView.e_2 N0(PreferenceScreen preferenceScreen) {
        // Each adapter keeps the listener value current at creation time.
        return new PreferenceAdapter(preferenceScreen, listener);
    }
}
