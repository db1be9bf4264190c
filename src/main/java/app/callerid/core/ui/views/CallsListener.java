package app.callerid.core.ui.views;

import android.view.View;

import app.calllog.list.NumberCallLogAdapter;

import com.galsatro.callerid.ui.components.CallsView;

/**
 * The views a calls page shows while its call log loads and when it finds no calls.
 */
public class CallsListener implements NumberCallLogAdapter.NumberCallLogListener {
    public final View loadingView;
    public final View emptyView;

    public CallsListener(CallsView callsView, View loadingView, View emptyView) {
        this.loadingView = loadingView;
        this.emptyView = emptyView;
    }
}
