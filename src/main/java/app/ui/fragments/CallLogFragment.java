package app.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.calllog.list.CallLogAdapter;
import app.calllog.list.HeaderCallerAdapter;

import com.galsatro.callerid.R;
import com.galsatro.callerid.service.OnPhoneState;
import com.galsatro.callerid.ui.components.VerticalRecyclerView;

@SuppressWarnings("unused")
public class CallLogFragment extends Fragment {

    public VerticalRecyclerView recyclerView;
    public CallLogAdapter presenter;
    public ProgressBar progressBar;
    public TextView emptyLabel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Create presenter
        presenter = new CallLogAdapter(p());
        // The views are null-checked because the presenter exists from onCreate, before
        // onCreateView assigns them, so onLoaded can arrive with no views yet.
        presenter.listener = new CallLogAdapter.CallLogListener() {
            @Override
            public void onLoaded(boolean hasCalls) {
                if(progressBar != null)
                    progressBar.setVisibility(View.INVISIBLE);
                if(emptyLabel != null)
                    emptyLabel.setVisibility(hasCalls ? View.VISIBLE : View.INVISIBLE);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Create view
        ViewGroup root = (ViewGroup) View.inflate(p(), R.layout.fragment_calllog, null);

        recyclerView = root.findViewById(R.id.list);

        progressBar = root.findViewById(R.id.roller);

        emptyLabel = root.findViewById(R.id.no_entries_label);
        // Starts as GONE, so the label takes no space until the first onLoaded call sets its
        // visibility.
        emptyLabel.setVisibility(View.GONE);

        recyclerView.setAdapter(new HeaderCallerAdapter(l(), presenter));

        //Finish creating
        return root;
    }

    @Override
    public void X() {
        presenter.callerStore.listeners.remove(presenter);
        presenter.blockList.listeners.remove(presenter);
        super.X();
    }

    @Override
    public void m0() {
        ((HeaderCallerAdapter)recyclerView.getAdapter()).refreshBanners();

        super.m0();
    }

    public BroadcastReceiver callEndedReceiver;

    @Override
    public void o0() {
        //Set title
        Activity activity = l();
        activity.setTitle(R.string.title_calllog);

        //Load call log
        presenter.ReloadCallLog(true);

        //Add call-ended listener
        callEndedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads one second after the broadcast. Nothing is scheduled when S is null.
                if(S != null) {
                    S.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            presenter.ReloadCallLog(false);
                        }
                    }, 1000);
                }
            }
        };

        // Uses OnPhoneState.lastState as the action string, so only broadcasts sent with that
        // action reach the receiver.
        LocalBroadcastManager.getInstance(activity).registerReceiver(callEndedReceiver, new IntentFilter(OnPhoneState.lastState));

        super.o0();
    }

    @Override
    public void p0() {
        LocalBroadcastManager.getInstance(l()).unregisterReceiver(callEndedReceiver);
        callEndedReceiver = null;

        super.p0();
    }

    @Override
    public boolean f0(MenuItem item) {
        // Returns false for every menu item.
        return false;
    }
}
