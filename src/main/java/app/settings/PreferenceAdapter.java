package app.settings;

import android.view.ViewGroup;

import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import e.u.g_2;
import e.u.l;

import java.util.Objects;

public class PreferenceAdapter extends g_2 {
    public BasePrefsFragment.Callback listener;

    public PreferenceAdapter(PreferenceGroup preferenceGroup, BasePrefsFragment.Callback listener) {
        super(preferenceGroup);
        this.listener = listener;
    }

    @Override
    public void e(RecyclerView.z holder, int position) {
        j(position).t((l)holder);
        if (listener != null) {
            j(position);
            Objects.requireNonNull((MainPrefsFragment.ListenerImpl) listener);
        }
    }

    @Override
    public RecyclerView.z f(ViewGroup parent, int viewType) {
        return super.m_3(parent, viewType);
    }

    @Override
    public void e(l holder, int position) {
        j(position).t(holder);
        if (listener != null) {
            j(position);
            Objects.requireNonNull((MainPrefsFragment.ListenerImpl) listener);
        }
    }

    @Override
    public l m_3(ViewGroup parent, int viewType) {
        return super.m_3(parent, viewType);
    }
}
