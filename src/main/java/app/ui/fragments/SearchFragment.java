/*
 * Shows past search results through historyModel, a toolbar search box that looks up a submitted
 * number, and a menu action that clears the history after confirmation. historyModel is built in
 * onCreate, then used by onCreateOptionsMenu, onCreateView, onStart and onDestroy; its callbacks
 * toggle the spinner and empty label found in onCreateView. The toolbar title shows the last
 * submitted query, dimmed when there is none, and tapping it opens the search box.
 */
package app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.calllog.list.SearchHistoryClearTask;
import app.calllog.list.HeaderCallerAdapter;
import app.calllog.list.SearchResultsAdapter;
import app.calllog.list.SearchRefreshCallback;

import com.galsatro.callerid.R;
import com.galsatro.callerid.ui.components.VerticalRecyclerView;

public class SearchFragment extends androidx.fragment.app.Fragment
{
	public TextView toolbarTextView;
	public View noEntriesLabel, historyRoller;
	public VerticalRecyclerView historyList;
	public SearchResultsAdapter historyModel;
	/**
	 * Last submitted search text, null until the first submit; onStart shows it as the title and
	 * opening the search box refills it.
	 */
	public String query;
	public MenuItem searchMenuItem;

	/**
	 * Dims the title to 70% opacity while it shows the placeholder; because the toolbar is shared,
	 * onStop sets it back to full.
	 */
	public final void setToolbarTextActive(boolean active) {
		if (toolbarTextView != null)
			toolbarTextView.setAlpha(active ? 1f : 0.7f);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without this the framework never calls onCreateOptionsMenu, and neither the search box
		// nor the clear action would appear.
		setHasOptionsMenu(true);

		// Both callbacks use views assigned in onCreateView, so results are expected to arrive
		// only while the view exists.
		historyModel = new SearchResultsAdapter(getContext(), new SearchResultsAdapter.SearchListener() {
			@Override
			public void onSearchStarted() {
				historyRoller.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSearchFinished(boolean empty) {
				historyRoller.setVisibility(View.INVISIBLE);
				noEntriesLabel.setVisibility(empty ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		final Context context = getContext();
		inflater.inflate(R.menu.search, menu);

		searchMenuItem = menu.findItem(R.id.search);
		final SearchView searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
		// A submitted number is kept as the query and looked up online. Text changes are left to
		// SearchView's default handling.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String text) {
				query = text;
				historyModel.actions.lookupNumber(text, "search", new SearchRefreshCallback(historyModel));
				// Returning true marks the submit as handled, so SearchView does not run its
				// default search action.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String text) {
				return false;
			}
		});
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Puts the last query back without submitting it again.
				searchView.setQuery(query, false);
			}
		});

		menu.findItem(R.id.clear).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				new AlertDialog.Builder(context).setMessage(R.string.confirm_clear_search_history).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						new SearchHistoryClearTask(historyModel).execute();
					}
				}).setNegativeButton(R.string.btn_cancel, null).show();

				// Returning false lets the click go on to normal menu handling.
				return false;
			}
		});
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_search, container, false);
		noEntriesLabel = view.findViewById(R.id.no_entries_label);
		historyRoller = view.findViewById(R.id.history_roller);

		final VerticalRecyclerView list = view.findViewById(R.id.list);
		// historyModel is created in onCreate and must exist before this runs.
		list.setAdapter(new HeaderCallerAdapter(getActivity(), historyModel));

		historyList = list;
		return view;
	}

	@Override
	public void onDestroy() {
		// Takes the adapter out of the contacts observer list and the blocker listener list, so
		// those objects no longer hold it once the fragment is destroyed.
		historyModel.contacts.observers.remove(historyModel);
		historyModel.blocker.listeners.remove(historyModel);
		super.onDestroy();
	}

	/**
	 * Banners are refreshed on every resume; the cast relies on onCreateView having installed a
	 * HeaderCallerAdapter.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((HeaderCallerAdapter) historyList.getAdapter()).refreshBanners();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		final Activity activity = getActivity();
		final Toolbar toolbar = activity.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View child = toolbar.getChildAt(i);
			if (!(child instanceof TextView))
				continue;

			toolbarTextView = (TextView) child;
			toolbarTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchMenuItem.expandActionView();
				}
			});
			break;
		}

		// Example: with query null or empty the placeholder title is shown dimmed; after
		// submitting 5551234 the title reads 5551234 at full opacity.
		if (TextUtils.isEmpty(query)) {
			activity.setTitle(R.string.title_search);
			setToolbarTextActive(false);
		}
		else {
			activity.setTitle(query);
			setToolbarTextActive(true);
		}

		// The history is reloaded on each start, not only once.
		historyModel.loadSearchResults();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		setToolbarTextActive(true);
	}
}
