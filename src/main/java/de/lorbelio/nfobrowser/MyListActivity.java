/*
 * Shows GlobalMovie's current movie list as a searchable text list and opens the details of a
 * tapped row. refresh copies the current list into a static list that backs a MovieListAdapter.
 * Search text goes to the adapter's Filter, and closing the search reloads the full current list.
 * A tap stores the row position and, when the shown list differs from the current one, makes the
 * shown list current. That way the stored position and the current list agree before
 * MovieDetailsActivity starts.
 */
package de.lorbelio.nfobrowser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.lorbelio.nfobrowser.sql.Movie;
import de.lorbelio.nfobrowser.upnp.BrowserUpnpService;
import de.lorbelio.nfobrowser.util.GlobalMovie;
import de.lorbelio.nfobrowser.util.MovieListAdapter;
import de.lorbelio.nfobrowser.util.Util;

import java.util.ArrayList;

public class MyListActivity extends ParentActivity {

  public static final String EXTRA_PKMOVIE = "de.lorbelio.nfobrowser.pkmovie";
  private ListView listview;
  /**
   * Shared by all instances and handed to the adapter, so it is always refilled in place, never
   * replaced.
   */
  private static final ArrayList<Movie> moviesList = new ArrayList<Movie>();
  MovieListAdapter<Movie> mAdapter = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_list);

      mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout_liste);

      listview = (ListView) findViewById(R.id.list_my_movies);

      try {

        GlobalMovie.initDBs(this);

        if (GlobalMovie.getMovieDb().countMovie() == 0) {
          Util.toastMessageLong(MyListActivity.this, "No Movies, please Scan for Movies!");
          finish();
          return;
        }

      BrowserUpnpService.initUpnpConnection(getApplicationContext());

      // Runs after the UPnP setup and before the adapter is created.
      myCreate();

      mAdapter = new MovieListAdapter<Movie>(
          this, R.layout.activity_list, moviesList);
      listview.setAdapter(mAdapter);
      
      
      listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      
        @Override
        public void onItemClick(AdapterView<?> parent, final View view,
            int position, long id) {
          try {
            // An index into the list as shown, which after a search may be the filtered one.
            GlobalMovie.setAktuellePosition(position);
  
            // The list as shown differs from the current one (a search filter, or a filtered list
            // an earlier tap made current): make the shown one current
            if (!mAdapter.getAktuelleGgfGefilterteList().equals(GlobalMovie.getAktuelleMoviesList())) {
              GlobalMovie.setAktuelleMoviesList(mAdapter.getAktuelleGgfGefilterteList());
            }
            showDetails();
          } catch (Exception e) {
            e.printStackTrace();
            Util.toastErrorLong(null, e.toString());
          }
        }
      });
  
      // Lets the list filter its content from typed keys as well as from the search box.
      listview.setTextFilterEnabled(true);

      myActionBar().setDisplayShowTitleEnabled(false);

      // Fills the list for the first time; see refresh below.
      refresh(-1);

      } catch (Exception e) {
        Util.toastMessage(this, e.toString());
        e.printStackTrace();
        
    }
    
  }

  @Override
  public void refresh(int aktuellePosition) {
    super.refresh(aktuellePosition);

    // Copies the current list, so later filtering only changes what the adapter shows, not
    // GlobalMovie's list itself.
    moviesList.clear();
    moviesList.addAll(GlobalMovie.getAktuelleMoviesList());
    mAdapter.notifyDataSetChanged();
  }

  public void showDetails() {

    Intent intent = new Intent(this, MovieDetailsActivity.class);

    startActivity(intent);
  }



  final private SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
    @Override
    public boolean onQueryTextChange(String newText) {
      // An android.widget.Filter runs on a worker thread and publishes its result on the UI
      // thread, so the list updates shortly after each keystroke.
      mAdapter.getFilter().filter(newText);
      return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
      mAdapter.getFilter().filter(query);
      return true;
    }

  };
  
  final private SearchView.OnCloseListener mOnCloseListener = new SearchView.OnCloseListener() {
    @Override
    public boolean onClose() {
      // Reloads the unfiltered current list; returning false keeps SearchView's default behaviour
      // of clearing and collapsing the box.
      refresh(-1);
      return false;
    }
  };
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    // Relies on the menu built by the superclass call containing the action_search item.
    SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
    searchView.setOnQueryTextListener(mOnQueryTextListener);
    searchView.setOnCloseListener(mOnCloseListener);
    searchView.setQueryHint(getString(R.string.action_bar_search));

    return true;
  }


}
