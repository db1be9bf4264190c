/*
 * Shows the call log through a CallLogAdapter presenter wrapped in a HeaderCallerAdapter. onCreate
 * builds the presenter and its listener, whose onLoaded hides the progress spinner and shows the
 * empty label only when the load found nothing. onStart reloads the calls and registers a local
 * broadcast receiver that reloads again a second after a call ends; onStop unregisters it, so
 * those reloads happen only while the fragment is started. onDestroy removes the presenter from
 * the contact observers and the blocker listeners.
 */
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
        presenter = new CallLogAdapter(getContext());
        presenter.listener = new CallLogAdapter.CallLogListener() {
            @Override
            public CallLogFragment getFragment() {
                return CallLogFragment.this;
            }

            @Override
            public void onLoaded(boolean empty) {
                // The null checks cover a load that finishes before onCreateView has assigned the
                // views.
                if(progressBar != null)
                    progressBar.setVisibility(View.INVISIBLE);
                if(emptyLabel != null)
                    emptyLabel.setVisibility(empty ? View.VISIBLE : View.INVISIBLE);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Create view
        ViewGroup root = (ViewGroup) View.inflate(getContext(), R.layout.fragment_calllog, null);

        recyclerView = root.findViewById(R.id.list);

        progressBar = root.findViewById(R.id.roller);

        emptyLabel = root.findViewById(R.id.no_entries_label);
        // GONE at first so the label stays hidden before the first load; onLoaded later switches
        // it between VISIBLE and INVISIBLE.
        emptyLabel.setVisibility(View.GONE);

        recyclerView.setAdapter(new HeaderCallerAdapter(getActivity(), presenter));

        //Finish creating
        return root;
    }

    @Override
    public void onDestroy() {
        presenter.contacts.observers.remove(presenter);
        presenter.blocker.listeners.remove(presenter);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        ((HeaderCallerAdapter)recyclerView.getAdapter()).refreshBanners();

        super.onResume();
    }

    /**
     * Created anew in each onStart and cleared in onStop, so it is non-null only between those
     * calls.
     */
    public BroadcastReceiver callEndedReceiver;

    @Override
    public void onStart() {
        //Set title
        Activity activity = getActivity();
        activity.setTitle(R.string.title_calllog);

        //Load call log
        presenter.reloadCalls(true);

        //Add call-ended listener
        callEndedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads one second after the broadcast. Nothing is scheduled without a view.
                if(getView() != null) {
                    // Posting through the view runs the reload on the main thread.
                    getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            presenter.reloadCalls(false);
                        }
                    }, 1000);
                }
            }
        };

        // The action OnPhoneState sends when a call ends.
        LocalBroadcastManager.getInstance(activity).registerReceiver(callEndedReceiver, new IntentFilter("com.galsatro.callerid.call_ended"));

        super.onStart();
    }

    @Override
    public void onStop() {
        // Unregisters the same receiver object that onStart registered, pairing each register with
        // one unregister.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(callEndedReceiver);
        callEndedReceiver = null;

        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false reports the item as not handled here, so normal menu handling goes on
        // elsewhere.
        return false;
    }
}
