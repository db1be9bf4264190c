/*
 * Relays a number lookup's start and finish to a SearchResultsAdapter's listener, reports
 * emptiness from its current items, and reloads search results only when the lookup changed
 * something.
 */
package app.calllog.list;

public class SearchRefreshCallback implements NumberSearcher.SearchCallback {
    public final SearchResultsAdapter host;

    public SearchRefreshCallback(SearchResultsAdapter host) {
        this.host = host;
    }

    @Override
    public void onStart() {
        host.listener.onSearchStarted();
    }

    @Override
    public void onFinished(boolean isChanged) {
        host.listener.onSearchFinished(host.items.length == 0);
        if (isChanged) {
            host.loadSearchResults();
        }
    }
}
