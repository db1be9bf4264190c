package app.calllog.list;

import android.os.AsyncTask;

/**
 * Deletes every stored search record in the background, then empties the list and reports it as
 * empty without querying again.
 */
public class SearchHistoryClearTask extends AsyncTask<Void, Void, Void> {
    public final SearchResultsAdapter adapter;

    public SearchHistoryClearTask(SearchResultsAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        adapter.listener.onSearchStarted();
    }

    @Override
    public Void doInBackground(Void... voids) {
        adapter.database.searchByNumberDao.deleteAll();
        return null;
    }

    @Override
    public void onPostExecute(Void o) {
        super.onPostExecute(o);
        // Setting items directly skips loadSearchResults, since no records are left to load.
        adapter.items = new SearchResultsAdapter.SearchResult[0];
        adapter.notifyDataSetChanged();
        adapter.listener.onSearchFinished(true);
    }
}
