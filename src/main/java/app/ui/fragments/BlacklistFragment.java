/*
 * Shows the list of blocked numbers and lets the user add to it. onCreate builds the CallerAdapter
 * presenter with a ListOwner that hands back the progress and empty views, which onCreateView
 * later fills in from the inflated layout; the RecyclerView shows the presenter through a
 * HeaderCallerAdapter. The floating menu adds a number either from a picked contact, which returns
 * through onActivityResult, or from a typed dialog. Both paths normalize the number, add it to
 * presenter.blockedNumbers and start a LoadCallLogTask. onStart also starts that task, and
 * onDestroy detaches the presenter from the blocked-number listeners and the contact-store
 * observers.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.calllog.list.CallerAdapter;
import app.calllog.list.HeaderCallerAdapter;
import app.calllog.list.LoadCallLogTask;
import app.util.PhoneNumbers;

import com.galsatro.callerid.R;
import com.galsatro.callerid.ui.components.VerticalRecyclerView;
import com.github.clans.fab.FloatingActionMenu;

@SuppressWarnings("unused")
public class BlacklistFragment extends Fragment {
    /**
     * Request code given to startActivityForResult by the block-contact button; onActivityResult
     * matches it to recognise the picker's reply.
     */
    private static final int PICK_CONTACT_REQUEST = 0xBEEF;

    /**
     * The ListOwner built in onCreate returns these fields at call time, so it sees null until
     * onCreateView has assigned them.
     */
    public View noEntriesLabel;
    public View progressView;
    public VerticalRecyclerView recyclerView;

    @SuppressLint("Recycle")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICK_CONTACT_REQUEST:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Stops before querying when getContext() returns null, because the query
                    // below goes through it.
                    if (getContext() == null) {
                        break;
                    }

                    Uri uri = data.getData();
                    // The URI returned by the picker is queried with all columns, and Phone.NUMBER
                    // is then looked up by name.
                    Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();

                        int phoneIndex = cursor.getColumnIndex(Phone.NUMBER);
                        // getColumnIndex returns -1 when the column is absent; nothing is added in
                        // that case, yet the cursor is still closed below.
                        if (phoneIndex >= 0) {
                            String number = cursor.getString(phoneIndex);
                            // Normalized before storing, as on the typed-number path, and a
                            // LoadCallLogTask is then started for the presenter so the list is
                            // loaded again.
                            presenter.blockedNumbers.addBlockedNumber(PhoneNumbers.normalizeNumber(number));
                            new LoadCallLogTask(presenter).execute();
                        }

                        cursor.close();
                    }
                }
                break;
        }

        // Reached for every request code, including ones this switch does not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public CallerAdapter presenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        //Create presenter
        presenter = new CallerAdapter(getContext(), new CallerAdapter.ListOwner() {
            // The owner returns the current field values rather than views captured once, so views
            // assigned by a later onCreateView are used too.
            @Override
            public View progressView() {
                return progressView;
            }

            @Override
            public View emptyView() {
                return noEntriesLabel;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Create view
        View root = inflater.inflate(R.layout.fragment_blacklist, container, false);
        noEntriesLabel = root.findViewById(R.id.no_entries_label);
        progressView = root.findViewById(R.id.roller);

        recyclerView = root.findViewById(R.id.list);
        // The presenter from onCreate is wrapped in a HeaderCallerAdapter; onResume casts the
        // adapter back to this type to refresh its banners.
        recyclerView.setAdapter(new HeaderCallerAdapter(getActivity(), presenter));

        FloatingActionMenu fab = root.findViewById(R.id.fab_menu);
        fab.findViewById(R.id.block_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fab.close(true);
                Intent intent = new Intent(Intent.ACTION_PICK);
                // Restricting the pick to phone-number items is what lets onActivityResult read
                // Phone.NUMBER from the returned row.
                intent.setDataAndType(ContactsContract.Contacts.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(intent, PICK_CONTACT_REQUEST);
            }
        });
        fab.findViewById(R.id.block_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fab.close(true);
                // Inflated with no parent because the dialog supplies its own container.
                @SuppressLint("InflateParams") final View dialogView = View.inflate(getContext(), R.layout.dlg_input_number, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder
                        .setTitle(R.string.title_dialog_block_number)
                        .setView(dialogView)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The EditText is read only when OK is pressed, so the text at
                                // that moment is used.
                                EditText edit = dialogView.findViewById(R.id.edit);
                                String number = edit.getText().toString();
                                // Only empty input is skipped; whitespace-only text is not empty
                                // and still gets normalized and added.
                                if (!TextUtils.isEmpty(number)) {
                                    presenter.blockedNumbers.addBlockedNumber(PhoneNumbers.normalizeNumber(number));
                                    new LoadCallLogTask(presenter).execute();
                                }
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, null)
                        .show();
            }
        });

        //Finish creating
        return root;
    }

    @Override
    public void onDestroy() {
        // Removes the presenter from both shared lists so they no longer hold it after the
        // fragment is gone.
        presenter.blockedNumbers.listeners.remove(presenter);
        presenter.contactStore.observers.remove(presenter);
        super.onDestroy();
    }

    /**
     * recyclerView is set in onCreateView, which the fragment lifecycle runs before onResume, so
     * the cast adapter is the one set there.
     */
    @Override
    public void onResume() {
        ((HeaderCallerAdapter)recyclerView.getAdapter()).refreshBanners();

        super.onResume();
    }

    /**
     * Every start, such as coming back from another screen, runs a fresh LoadCallLogTask for the
     * list.
     */
    @Override
    public void onStart() {
        //Set title
        getActivity().setTitle(R.string.title_blocked);

        //Load blocked numbers
        new LoadCallLogTask(presenter).execute();

        super.onStart();
    }

    @Override
    public void onStop() {


        super.onStop();
    }



}
