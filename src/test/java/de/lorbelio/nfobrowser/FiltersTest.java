/*
 * Opens the plain movie list from the drawer on the four-movie library and checks how the options
 * menu reorders and narrows its adapter. Orders are compared by the first letter of each title.
 * Filters are chosen with pick and checked against the titles that remain, and the filter icon is
 * green while a filter holds and grey after menu_all. Sharing sends the titles shown; when none
 * are shown, only a toast appears.
 */
package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.Adapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J8: the sort orders and filters of R.menu.list change the list; share sends the titles. */
public class FiltersTest extends LibraryTest {

  @Test
  public void everySortOrderReordersTheList() throws Exception {
    library();
    MyListActivity list = open(MyListActivity.class, fromDrawer(R.id.menu_liste));
    Adapter rows = ((android.widget.ListView) list.findViewById(R.id.list_my_movies)).getAdapter();
    int[] orders = {R.id.menu_bytitel_desc, R.id.menu_byrating, R.id.menu_byrating_desc, R.id.menu_bydate,
        R.id.menu_bydate_desc, R.id.menu_byyear, R.id.menu_byyear_desc, R.id.menu_bytitel};
    // Each entry is the expected order after the menu item at the same index. The list ends with
    // title ascending, ABCD, which restores the starting order.
    String[] shown = {"DCBA", "DCAB", "BACD", "BCAD", "DACB", "BADC", "CDAB", "ABCD"};
    for (int i = 0; i < orders.length; i++) {
      shadowOf(list).clickMenuItem(orders[i]);
      // The regex keeps only each title's first capital and drops the rest and the comma, so
      // "Alpha Run,Berg Ruf" becomes "AB".
      assertEquals(shown[i], titles(rows).replaceAll("([A-Z])[^,]*,?", "$1"));
    }
  }

  @Test
  public void filtersNarrowTheListColourTheIconAndShareTheTitles() throws Exception {
    library();
    MyListActivity list = open(MyListActivity.class, fromDrawer(R.id.menu_liste));
    Adapter rows = ((android.widget.ListView) list.findViewById(R.id.list_my_movies)).getAdapter();
    Menu menu = menu(list);
    pick(list, R.id.menu_folder, "Filme");
    assertEquals("Alpha Run,Berg Ruf", titles(rows));
    assertTrue(shows(menu.findItem(R.id.menu_filter).getIcon(), R.drawable.ic_filter_list_green_48dp));
    // In the Filme folder, only Berg Ruf has no video codec.
    pick(list, R.id.menu_videocodec, "<Empty>");
    assertEquals("Berg Ruf", titles(rows));
    pick(list, R.id.menu_videocodec, "h264");
    assertEquals("Alpha Run,Delta Haus", titles(rows));
    pick(list, R.id.menu_year, "2010");
    assertEquals("Comet Tales", titles(rows));
    // Restricting to TV shows keeps Comet Tales, the season entry.
    shadowOf(list).clickMenuItem(R.id.menu_tvshows2);
    assertEquals("Comet Tales", titles(rows));
    // menu_all clears the filters, so all four movies are back and the icon turns grey.
    shadowOf(list).clickMenuItem(R.id.menu_all);
    assertEquals(4, rows.getCount());
    assertTrue(shows(menu.findItem(R.id.menu_filter).getIcon(), R.drawable.ic_filter_list_grey600_48dp));

    pick(list, R.id.menu_nas, "NAS 2");
    assertEquals("Comet Tales,Delta Haus", titles(rows));
    shadowOf(list).clickMenuItem(R.id.menu_teilen);
    Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
    // The shared text starts with a newline and ends each title with one.
    assertEquals("\nComet Tales\nDelta Haus\n", send.getStringExtra(Intent.EXTRA_TEXT));

    // A NAS without movies leaves nothing to share: the app says so.
    pick(list, R.id.menu_nas, "NAS 3");
    // Picking NAS 3 leaves the list empty, which sets up the toast case below.
    assertEquals(0, rows.getCount());
    shadowOf(list).clickMenuItem(R.id.menu_teilen);
    assertEquals("No Movies selected.", ShadowToast.getTextOfLatestToast());
  }
}
