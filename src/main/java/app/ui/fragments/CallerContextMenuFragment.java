/*
 * Builds a bottom-sheet menu of actions for one caller, each shown or hidden from callerInfo, the
 * host's CallerContextActions and the blocked state read when the view is built. Both callerInfo
 * and actions are read in onCreateView, so they have to be set before the view is created. On
 * recreation only the phone number comes back from saved state, callerInfo is fetched again from
 * the app's cache, and the menu closes itself because actions is gone. Blocking goes through
 * BlockAndReportListener, which reads callerInfo back from this fragment.
 */
package app.ui.fragments;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;
import com.galsatro.callerid.ui.activities.NumberFeedbackActivity;
import com.galsatro.callerid.ui.components.AvatarView;

import app.callerid.lookup.CallerInfo;
import app.util.PhoneNumbers;

/**
 * Context menu for a single caller. Each action's visibility is decided from callerInfo when the
 * view is built, and most actions end by calling dismiss().
 */
public class CallerContextMenuFragment extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

    /**
     * Host callbacks: the two availability checks gate the call and search items, and a
     * getInfoTextId of 0 hides the info item, otherwise its text comes from that resource.
     */
    public interface CallerContextActions {
        boolean isCallAvailable();
        boolean isSearchAvailable();

        void onSearch();

        @StringRes int getInfoTextId();
        void onInfoClick();
    }

    /**
     * Read by onCreateView, the click handlers, onSaveInstanceState and BlockAndReportListener;
     * its fields are read without a null check when the view is built.
     */
    public CallerInfo callerInfo;
    public CallerContextActions actions;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String number = savedInstanceState.getString("CallerContextMenuFragment_number");
            // Only the phone number is saved, so the restored callerInfo is whatever the cache
            // returns for it.
            callerInfo = App.getCallerInfoCache(getContext()).getCallerInfo(number, false);
        }
        // actions is never restored from saved state, so after recreation it is null. The fragment
        // then calls dismiss() and returns no view.
        if (actions == null) {
            dismiss();
            return null;
        }

        // Captured once and reused by several click handlers instead of calling getContext() at
        // click time.
        final Context hostContext = getContext();
        // numberAvailable only needs a non-empty string, while numberValid also needs
        // PhoneNumbers.isValidNumber; call, message, create, open and copy use the first, and
        // search, report, block and unblock use the second.
        final boolean numberAvailable = !TextUtils.isEmpty(callerInfo.phoneNumber);
        final boolean numberValid = numberAvailable && PhoneNumbers.isValidNumber(hostContext, callerInfo.phoneNumber);

        // Create and open exclude each other: with a profile, an empty lookupKey enables create and
        // a non-empty one enables open. Both need a number, and neither appears for voicemail.
        final boolean enableCreate = (callerInfo.profile != null) && TextUtils.isEmpty(callerInfo.profile.lookupKey) && numberAvailable && !callerInfo.isVoicemail;
        final boolean enableOpen = (callerInfo.profile != null) && !TextUtils.isEmpty(callerInfo.profile.lookupKey) && numberAvailable && !callerInfo.isVoicemail;
        // Read once here, so block and unblock visibility reflects the state when the menu was
        // built; exactly one of the two shows for a valid, non-voicemail number.
        final boolean numberIsBlocked = App.getBlockedNumberManager(getContext()).isBlocked(callerInfo.phoneNumber);

        View root = inflater.inflate(R.layout.fragment_caller_context, container, false);

        ((AvatarView) root.findViewById(R.id.contact_badge)).bind(callerInfo);

        ((TextView) root.findViewById(R.id.contact_name)).setText(callerInfo.displayName);

        TextView callAction = (TextView) root.findViewById(R.id.caller_action_call_contact);
        callAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phoneNumber = callerInfo.phoneNumber;
                if (!TextUtils.isEmpty(phoneNumber)) {
                    // The confirmation dialog is built on the captured host context, and the menu
                    // is dismissed right after it is shown.
                    if (hostContext != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(hostContext);
                        String msg = hostContext.getString(R.string.confirm_make_a_call, callerInfo.displayName);
                        builder.setMessage(msg);
                        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Intent.ACTION_CALL);
                                i.setData(Uri.fromParts("tel", phoneNumber, null));

                                // ACTION_CALL places the call directly and needs CALL_PHONE; if it
                                // is not granted when Yes is pressed, the tap does nothing.
                                if (androidx.core.content.ContextCompat.checkSelfPermission(hostContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                                hostContext.startActivity(i);
                            }
                        });
                        builder.setNegativeButton(R.string.btn_cancel, null);
                        builder.show();
                    }
                }

                dismiss();
            }
        });
        // Example: with isCallAvailable true and a number present, the item shows unless
        // isVoicemail; an empty number hides it whatever the host returns.
        callAction.setVisibility(actions.isCallAvailable() && numberAvailable && !callerInfo.isVoicemail ? View.VISIBLE : View.GONE);

        TextView addContactAction = (TextView) root.findViewById(R.id.caller_action_create_contact);
        addContactAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phoneNumber = callerInfo.phoneNumber;
                if (!TextUtils.isEmpty(phoneNumber)) {
                    if (hostContext != null) {
                        Intent intent = new Intent(Intent.ACTION_INSERT);
                        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);

                        // The name is added only when hasContactName() is true, and it is read
                        // from profile, which enableCreate already requires to be non-null.
                        if(callerInfo.hasContactName())
                            intent.putExtra(ContactsContract.Intents.Insert.NAME, callerInfo.profile.displayName);

                        hostContext.startActivity(intent);
                    }
                }

                dismiss();
            }
        });
        addContactAction.setVisibility(enableCreate ? View.VISIBLE : View.GONE);

        TextView openContactAction = (TextView) root.findViewById(R.id.caller_action_open_contact);
        openContactAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item only shows when lookupKey is non-empty; a null profile or key skips the
                // intent but the menu still closes.
                String uri = (callerInfo.profile == null) ? null : callerInfo.profile.lookupKey;
                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The profile's lookupKey string is appended as a path segment to the contacts
                    // lookup URI.
                    intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, uri));
                    getContext().startActivity(intent);
                }

                dismiss();
            }
        });
        openContactAction.setVisibility(enableOpen ? View.VISIBLE : View.GONE);

        TextView sendMessageAction = (TextView) root.findViewById(R.id.caller_action_send_message);
        sendMessageAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = callerInfo.phoneNumber;
                if(!TextUtils.isEmpty(phoneNumber)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    hostContext.startActivity(intent);
                }

                dismiss();
            }
        });
        sendMessageAction.setVisibility(numberAvailable && !callerInfo.isVoicemail ? View.VISIBLE : View.GONE);

        TextView detailsAction = (TextView) root.findViewById(R.id.caller_action_search);
        detailsAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search itself is left to the host; the menu only closes itself.
                actions.onSearch();
                dismiss();
            }
        });
        detailsAction.setVisibility(actions.isSearchAvailable() && numberValid && !callerInfo.isVoicemail ? View.VISIBLE : View.GONE);

        TextView reportAction = (TextView) root.findViewById(R.id.caller_action_report);
        // A null summary picks the add-report label and any other value the edit label; both open
        // the same feedback screen.
        reportAction.setText(callerInfo.summary == null ? R.string.text_call_add_report : R.string.text_call_edit_report);
        reportAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the feedback screen with true as the third argument, where
                // ReportSpamListener passes false.
                NumberFeedbackActivity.start(hostContext, callerInfo, true, 0);
                dismiss();
            }
        });
        reportAction.setVisibility(numberValid && !callerInfo.isVoicemail ? View.VISIBLE : View.GONE);

        TextView blockAction = (TextView) root.findViewById(R.id.caller_action_block);
        // BlockAndReportListener blocks at once, offers a spam report and closes this menu itself.
        blockAction.setOnClickListener(new BlockAndReportListener(this, hostContext));
        blockAction.setVisibility(numberValid && !callerInfo.isVoicemail && !numberIsBlocked ? View.VISIBLE : View.GONE);

        TextView unblockAction = (TextView) root.findViewById(R.id.caller_action_unblock);
        unblockAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unblocks by callerInfo.phoneNumber, the same value the block path adds.
                App.getBlockedNumberManager(getContext()).removeBlockedNumber(callerInfo.phoneNumber);
                dismiss();
            }
        });
        unblockAction.setVisibility(numberValid && !callerInfo.isVoicemail && numberIsBlocked ? View.VISIBLE : View.GONE);

        TextView copyAction = (TextView) root.findViewById(R.id.caller_action_copy);
        copyAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String formattedNumber = callerInfo.formattedNumber;
                final Context context = getContext();
                // dismiss() is reached only with a non-empty number and a non-null context; otherwise
                // the menu stays open. Clipboard or toast failures are swallowed, and the menu
                // still closes.
                if (!TextUtils.isEmpty(formattedNumber) && context != null) {
                    ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(context.getString(R.string.title_copied_number), formattedNumber);
                        try {
                            clipboard.setPrimaryClip(clip);
                            Toast toast = Toast.makeText(context, context.getString(R.string.toast_number_in_clipboard, formattedNumber), Toast.LENGTH_SHORT);
                            toast.show();
                        } catch (Exception ignore) { }
                    }

                    dismiss();
                }
            }
        });
        // Shown whenever a number exists, voicemail included, though the clipboard receives
        // formattedNumber.
        copyAction.setVisibility(numberAvailable ? View.VISIBLE : View.GONE);

        TextView infoAction = (TextView) root.findViewById(R.id.caller_action_info);
        // 0 means no info item; getInfoTextId is called twice here, once to test and once for the
        // text.
        if (actions.getInfoTextId() == 0) {
            infoAction.setVisibility(View.GONE);
        } else {
            infoAction.setText(actions.getInfoTextId());
            infoAction.setVisibility(View.VISIBLE);
            infoAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actions.onInfoClick();
                    dismiss();
                }
            });
        }


        return root;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only the number; onCreateView uses it to reload callerInfo from the cache, while
        // actions is not saved.
        outState.putString("CallerContextMenuFragment_number", callerInfo.phoneNumber);
    }
}
