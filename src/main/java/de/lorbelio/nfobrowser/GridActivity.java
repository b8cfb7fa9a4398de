/*
 * Shows the movie collection as a grid of images and opens the details screen for a tapped cell.
 * onCreate opens the databases and leaves at once with a toast when the movie table is empty.
 * Otherwise it starts the UPnP connection, sizes grid images from the screen width and binds an
 * ImageAdapter. The search box in the options menu passes its text to the adapter's filter. A tap
 * stores the position in GlobalMovie and starts MovieDetailsActivity with an intent that carries
 * no extras, so the position travels only through GlobalMovie.
 */
package de.lorbelio.nfobrowser;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import de.lorbelio.nfobrowser.upnp.BrowserUpnpService;
import de.lorbelio.nfobrowser.util.GlobalMovie;
import de.lorbelio.nfobrowser.util.ImageAdapter;
import de.lorbelio.nfobrowser.util.Util;

public class GridActivity extends ParentActivity  {

  private GridView gridview = null;

  /**
   * Created only after the empty-database check passes; refresh and the search listener both use
   * it.
   */
  private ImageAdapter mAdapter;
 
  


  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_grid);

    // Assigned to the inherited drawer field before myCreate runs further down.
    mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout_grid);

    try {
      GlobalMovie.initDBs(this);

      // Returning here skips the UPnP setup and leaves the adapter unset.
      if (GlobalMovie.getMovieDb().countMovie() == 0) {
        Util.toastMessageLong(GridActivity.this,
            "No Movies, please Scan for Movies!");
        finish();
        return;
      }
      BrowserUpnpService.initUpnpConnection(getApplicationContext());

  
      myCreate();
  
      gridview = (GridView)findViewById(R.id.gridview);

      // Must follow the findViewById above, since the column count is read from this grid.
      setGlobalGrafikWidth(gridview);
  
      mAdapter = new ImageAdapter(this);
      gridview.setAdapter(mAdapter);
  
      gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
              showDetails(position);
            }
        
      });


    myActionBar().setDisplayShowTitleEnabled(false);

    // Runs the superclass refresh first, then redraws the grid; see refresh below.
    refresh(-1);

    } catch (Exception e) {
      Util.toastErrorLong(this, e.toString());
      e.printStackTrace();
    }

  }

  /**
   * Divides the screen width by the column count so each image fills one cell, e.g. 1080 px over 3
   * columns gives 360; integer division drops any remainder (1000 / 3 gives 333).
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  private void setGlobalGrafikWidth(GridView gridview) {

    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();

    display.getSize(size);

    // Default to 3 columns if the grid does not report a column count yet
    int numColumns = gridview.getNumColumns();
    if (numColumns <= 0)
      numColumns = 3;

    GlobalMovie.setGrafikWidth(size.x / numColumns);
  }


  /**
   * Typing and submitting both go to the same filter, so the grid narrows while the user types;
   * returning true marks each event as handled.
   */
  final private SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
    @Override
    public boolean onQueryTextChange(String newText) {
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
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    // Relies on the menu built by the superclass call containing the action_search item.
    SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
    searchView.setOnQueryTextListener(mOnQueryTextListener);
    searchView.setQueryHint(getString(R.string.action_bar_search));

    return true;
  }  

  @Override
  public void refresh(int aktPosition) {
    super.refresh(aktPosition);
    // Superclass work first, then the adapter redraws with whatever data that left.
    mAdapter.notifyDataSetChanged();
  }

  public void showDetails(int aktuellePosition) {

    Intent intent = new Intent(this, MovieDetailsActivity.class);

    GlobalMovie.setAktuellePosition(aktuellePosition);

    startActivity(intent);
  }
}
