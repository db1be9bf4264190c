package app.calllog.list;

import app.ui.fragments.SearchFragment;

/**
 * Shows loading while a number lookup runs, then reloads the search list only if the lookup
 * changed something.
 */
public class SearchRefreshCallback implements NumberSearcher.SearchCallback {
    public final SearchResultsAdapter host;

    public SearchRefreshCallback(SearchResultsAdapter host) {
        this.host = host;
    }

    @Override
    public void onStart() {
        ((SearchFragment.Listener) host.listener).showLoading();
    }

    @Override
    public void onFinished(boolean isChanged) {
        ((SearchFragment.Listener) host.listener).setEmpty(host.items.length == 0);
        if (isChanged) {
            host.loadSearchResults();
        }
    }
}
