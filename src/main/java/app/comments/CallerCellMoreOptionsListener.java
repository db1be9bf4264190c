package app.comments;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.ui.fragments.CallerContextMenuFragment;

import com.galsatro.callerid.ui.components.CallerCell;

/**
 * "More" button of a row: opens the caller context menu for the cell's caller. Its search entry
 * runs the list's lookup (CellActions.lookupNumber) for the number.
 */
public class CallerCellMoreOptionsListener implements View.OnClickListener {
    public final CallerCell cell;
    public final Context context;

    public CallerCellMoreOptionsListener(CallerCell cell, Context context) {
        this.cell = cell;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        final CallerCell.CellActions cellActions = cell.cellActions;
        final String number = cell.info.phoneNumber;
        CallerContextMenuFragment fragment = new CallerContextMenuFragment();
        fragment.callerInfo = cell.info;
        fragment.actions = new CallerContextMenuFragment.CallerContextActions() {
            @Override
            public boolean isCallAvailable() {
                return true;
            }

            @Override
            public int getInfoTextId() {
                return 0;
            }

            @Override
            public void onInfoClick() {
            }

            // Every list's lookup has its own source (log/search/blocked "contextmenu"), so the
            // entry is offered in all of them; canCallContact only decides the row's call button.
            @Override
            public boolean isSearchAvailable() {
                return true;
            }

            @Override
            public void onSearch() {
                cellActions.lookupNumber(number);
            }
        };
        fragment.show(((FragmentActivity) context).getSupportFragmentManager(), "CCM");
    }
}
