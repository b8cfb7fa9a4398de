/*
 * Lists the movies from the shared movie database in a RecyclerView and narrows the list through
 * the action-bar search. onCreate opens the databases first and closes the activity at once if no
 * movie is stored. Otherwise it starts the UPnP connection, attaches a MovieRvAdapter and draws
 * the list with refresh(-1). Each search keystroke or submit goes to the adapter's filter.
 */
package de.lorbelio.nfobrowser;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import de.lorbelio.nfobrowser.upnp.BrowserUpnpService;
import de.lorbelio.nfobrowser.util.GlobalMovie;
import de.lorbelio.nfobrowser.util.MovieRvAdapter;
import de.lorbelio.nfobrowser.util.Util;

public class RvListActivity extends de.lorbelio.nfobrowser.ParentActivity
{
    MovieRvAdapter mAdapter;

	//==================================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rvlist);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_tliste);

		try {
			GlobalMovie.initDBs(this);
			
			// With zero movies the activity finishes before the UPnP setup and adapter creation,
			// so nothing below runs.
			if(GlobalMovie.getMovieDb().countMovie() == 0) {
				Util.toastMessageLong(this, "No Movies, please Scan for Movies!");
				finish();
				return;
			}
			BrowserUpnpService.initUpnpConnection(getApplicationContext());
			myCreate();

            final RecyclerView rv = (RecyclerView) findViewById(R.id.rvListe);

            mAdapter = new MovieRvAdapter(this);

            rv.setAdapter(mAdapter);

            // use a linear layout manager
            rv.setLayoutManager(new LinearLayoutManager(this));

            // Must come after mAdapter is assigned, because this class's refresh override calls
            // notifyDataSetChanged on it.
            refresh(-1);



		} catch (Exception ex) {
			// Any setup failure is only shown as a toast and printed; the activity stays open.
			Util.toastMessage(this, ex.toString());
			ex.printStackTrace();
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        super.onCreateOptionsMenu(menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(mOnQueryTextListener);
        searchView.setQueryHint(getString(R.string.action_bar_search));

        return true;
    }

    /**
     * Listener when search is done
     * It forwards the search to the Adapter
     */
    private final SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(final String newText) {
            // Filtering happens on each keystroke, so submitting just reapplies the same text.
            mAdapter.filter(newText);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            mAdapter.filter(query);
            return true;
        }
    };

    @Override
    public void refresh(int selectedPos)
    {
        // The parent's refresh runs first, then the adapter redraws every row.
        super.refresh(selectedPos);
        mAdapter.notifyDataSetChanged();
    }

}
