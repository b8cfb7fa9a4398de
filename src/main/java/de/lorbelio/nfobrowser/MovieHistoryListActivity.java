/*
 * Lists the viewing history and opens the details of a tapped entry when that movie still exists
 * in the movie database. The history is kept in a static list that refresh reloads from the
 * history database in onResume and again when the options menu is built. A tap looks the movie up
 * by full path and makes the full movie list, sorted by preference, the current list. It then
 * turns the movie id into a position in that list and starts MovieDetailsActivity. The clear menu
 * entry drops and recreates the history table, then closes the screen.
 */
package de.lorbelio.nfobrowser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.lorbelio.nfobrowser.sql.Movie;
import de.lorbelio.nfobrowser.sql.MovieHistory;
import de.lorbelio.nfobrowser.util.GlobalMovie;
import de.lorbelio.nfobrowser.util.MovieHistoryListAdapter;
import de.lorbelio.nfobrowser.util.Util;

import java.util.ArrayList;

public class MovieHistoryListActivity extends ParentActivity  {

  private ListView listview;
  /**
   * Static and final, so every instance shares one list; the adapter holds this same object, which
   * is why refresh empties and refills it in place.
   */
  private static final ArrayList<MovieHistory> moviesHistoryList = new ArrayList<MovieHistory>();
  
  MovieHistoryListAdapter adapter = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_movie_history_list);

      mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout_movie_history_liste);

      listview = (ListView) findViewById(R.id.list_movie_history);

      try {
        
      GlobalMovie.initDBs(this);
        
      if (GlobalMovie.getMovieDb().countMovie() == 0) {
        Util.toastMessageLong(MovieHistoryListActivity.this, "No Movies, please Scan for Movies!");
        finish();
        return;
      }

      // An empty history only shows a message; the screen still opens.
      if (GlobalMovie.getMovieHistoryDb().countMovieHistory() == 0) {
        Util.toastMessage(MovieHistoryListActivity.this, "View History is Empty...");
      }
      
      adapter = new MovieHistoryListAdapter(this, R.layout.activity_movie_history_list, moviesHistoryList);
        
      listview.setAdapter(adapter);

      listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view,
            int position, long id) {

          // The position indexes this list directly, because the adapter shows the same list.
          MovieHistory movieHistoryEntry = moviesHistoryList.get(position);
          // The lookup returns null for an unknown path, i.e. a movie that is gone.
          Movie movie = GlobalMovie.getMovieDb().getMovieByFullpath(movieHistoryEntry.fullpath);

          // Only open the details if the movie from the history still exists
          if (movie != null && movie.fullpath.equals(movieHistoryEntry.fullpath)) {
            Intent intent = new Intent(MovieHistoryListActivity.this, MovieDetailsActivity.class);
            
            int sortOrder = MyPreferenceActivity.getSortOrder(MovieHistoryListActivity.this);
            // The current list must be replaced before the position is computed, since the
            // position refers to the list set here and not to any earlier filtered one.
            GlobalMovie.setAktuelleMoviesList(GlobalMovie.getMovieDb().getAllMovies(sortOrder));
            
            // Turns the movie id into its index in the list just set.
            GlobalMovie.setAktuellePosition(GlobalMovie.ermittlePositionInMovieliste(movie.id));
            
            startActivity(intent);
          } else {
        	  Util.toastMessageLong(MovieHistoryListActivity.this, "Movie not found");
          }
        }
      });

      getSupportActionBar().setTitle("History");

      } catch (Exception e) {
        Util.toastMessage(this, e.toString());
        e.printStackTrace();
      }
      
    // Runs after the try block even when an exception was caught, but not after the early return
    // for an empty database.
    myCreate();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reloads on every return to this screen, so entries added while another screen was in front
    // appear.
    refresh();
  }

  private void refresh() {
    moviesHistoryList.clear();
    moviesHistoryList.addAll(GlobalMovie.getMovieHistoryDb().getAllMovieHistory());
    adapter.notifyDataSetChanged();
  }

  
  @Override
  public boolean onCreateOptionsMenu( Menu menu) {
    getMenuInflater().inflate(R.menu.movie_history_list_menu, menu);
    refresh();
    return true;
  }

 
  @Override
  public boolean onOptionsItemSelected( MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      
      case R.id.menu_clear:
        // Drops the table instead of deleting rows, then closes the screen instead of refreshing
        // the list.
        GlobalMovie.getMovieHistoryDb().dropTableAndCreate();
        finish();
        return true;
        
    default:
        break;
        }
    return super.onOptionsItemSelected(item);
    }


}
