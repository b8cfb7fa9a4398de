/*
 * Opens the grid, text list and card list from the main drawer over the LibraryTest library and
 * checks what they render. It then submits a search and taps the remaining entry, expecting the
 * details of that movie. The cover checks rely on alpha's red 300-wide cover, berg's blue one and
 * comet's missing cover. In the text list the filtered count changes later, so the test polls the
 * adapter before tapping.
 */
package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** J5-J7: grid, text list and card list show the library, search narrows it, a tap opens details. */
public class ListsTest extends LibraryTest {

  @Test
  public void gridShowsCoversAndSearchNarrowsIt() throws Exception {
    library();
    GridActivity grid = open(GridActivity.class, fromDrawer(R.id.menu_grid));
    GridView view = grid.findViewById(R.id.gridview);
    assertEquals("Alpha Run,Berg Ruf,Comet Tales,Delta Haus", titles(view.getAdapter()));
    // getView with a null convertView builds a fresh cell, and a grid cell is the ImageView
    // itself.
    assertEquals(Color.RED, color((ImageView) view.getAdapter().getView(0, null, view)));
    assertEquals(Color.BLUE, color((ImageView) view.getAdapter().getView(1, null, view)));
    // Position 2 is Comet Tales, which has no cover, so the cell shows the launcher placeholder.
    assertTrue(shows(((ImageView) view.getAdapter().getView(2, null, view)).getDrawable(), R.drawable.ic_launcher_medium));

    search(grid, "berg");
    assertEquals("Berg Ruf", titles(view.getAdapter()));
    view.performItemClick(null, 0, 0);
    assertOpensDetails(grid, "Berg Ruf");
  }

  @Test
  public void textListShowsTitlesAndSearchNarrowsIt() throws Exception {
    library();
    MyListActivity list = open(MyListActivity.class, fromDrawer(R.id.menu_liste));
    final ListView view = list.findViewById(R.id.list_my_movies);
    assertEquals("Alpha Run 2001", ((TextView) view.getAdapter().getView(0, null, view)).getText().toString());
    assertEquals(4, view.getAdapter().getCount());

    search(list, "delta");
    // The adapter count drops to 1 only after the filter has run, so the test polls before reading
    // titles.
    waitFor(() -> view.getAdapter().getCount() == 1);
    assertEquals("Delta Haus", titles(view.getAdapter()));
    view.performItemClick(null, 0, 0);
    assertOpensDetails(list, "Delta Haus");
    search(list, ""); // the whole list again: a tap opens the row tapped
    waitFor(() -> view.getAdapter().getCount() == 4);
    // With the full list back, position 1 must open Berg Ruf, not the earlier filtered result.
    view.performItemClick(null, 1, 1);
    assertOpensDetails(list, "Berg Ruf");
  }

  @Test
  public void cardListShowsCoversTitlesGenresAndSearchNarrowsIt() throws Exception {
    library();
    prefs().edit().putLong(MyPreferenceActivity.LONG_BIGGEST_THUMB, 1500000).commit(); // sample size 4
    RvListActivity cards = open(RvListActivity.class, fromDrawer(R.id.menu_rv_liste));
    RecyclerView rv = cards.findViewById(R.id.rvListe);
    // RecyclerView attaches its child views only during layout, so it is measured and laid out
    // before getChildAt.
    layout(rv);
    View first = rv.getChildAt(0);
    assertEquals(4, rv.getAdapter().getItemCount());
    assertEquals("Alpha Run (2001)", ((TextView) first.findViewById(R.id.text43)).getText().toString());
    // Each genre is followed by a space, so Action and Drama give "Action Drama ".
    assertEquals("Action Drama ", ((TextView) first.findViewById(R.id.genres)).getText().toString());
    assertEquals(Color.RED, color((ImageView) first.findViewById(R.id.imageView)));
    // With sample size 4, the 300-pixel-wide cover is decoded 300 / 4 = 75 pixels wide.
    assertEquals(300 / 4, ((BitmapDrawable) ((ImageView) first.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth());

    search(cards, "comet");
    layout(rv);
    assertEquals(1, rv.getChildCount());
    assertTrue(shows(((ImageView) rv.getChildAt(0).findViewById(R.id.imageView)).getDrawable(), R.drawable.ic_launcher_medium));
    rv.getChildAt(0).performClick();
    assertOpensDetails(cards, "Comet Tales");
  }

  /**
   * An exact 480x3000 box is tall enough for all four cards to be laid out and attached as
   * children.
   */
  static void layout(View v) {
    v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
    v.layout(0, 0, 480, 3000);
  }
}
