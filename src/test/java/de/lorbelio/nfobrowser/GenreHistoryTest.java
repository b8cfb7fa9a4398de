/*
 * Checks that a genre picked in GenreActivity opens its movies in the screen that asked: the card
 * list when started from there, the grid when opened from the drawer. It also checks the history:
 * it lists played files, even one whose movie was deleted, opens the details of a movie that still
 * exists, and can be cleared. History rows are made with Util.saveMovieHistory before the screen
 * opens.
 */
package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import de.lorbelio.nfobrowser.util.GlobalMovie;
import de.lorbelio.nfobrowser.util.Util;

/** J9 genres and J17 history. */
public class GenreHistoryTest extends LibraryTest {

  @Test
  public void pickedGenreShowsItsMoviesInTheAskingScreenOrTheGrid() throws Exception {
    library();
    RvListActivity cards = open(RvListActivity.class, fromDrawer(R.id.menu_rv_liste));
    shadowOf(cards).clickMenuItem(R.id.menu_genre);
    GenreActivity genres = open(GenreActivity.class, shadowOf(cards).getNextStartedActivity());
    ListView list = genres.findViewById(R.id.genreListView);
    assertEquals("[All, Action, Drama, Sci-Fi]", items(list));
    // Position 2 is Drama, after All and Action.
    list.performItemClick(null, 2, 2);
    RvListActivity drama = open(RvListActivity.class, shadowOf(genres).getNextStartedActivity());
    RecyclerView rv = drama.findViewById(R.id.rvListe);
    // Drama has two movies; a search narrows them to one, and an empty search brings both back.
    assertEquals(2, rv.getAdapter().getItemCount());
    // searching inside the genre and clearing the search again shows the whole genre
    search(drama, "alpha");
    assertEquals(1, rv.getAdapter().getItemCount());
    search(drama, "");
    assertEquals(2, rv.getAdapter().getItemCount());

    GenreActivity fromDrawer = open(GenreActivity.class, fromDrawer(R.id.menu_genre));
    ((ListView) fromDrawer.findViewById(R.id.genreListView)).performItemClick(null, 3, 3);
    GridActivity grid = open(GridActivity.class, shadowOf(fromDrawer).getNextStartedActivity());
    assertEquals("Comet Tales", titles(((GridView) grid.findViewById(R.id.gridview)).getAdapter()));
  }

  @Test
  public void historyListsPlayedMoviesOpensOneAndClears() throws Exception {
    library();
    Util.saveMovieHistory(alpha, GlobalMovie.getFilmDateiDb().getFilmDateienByMovieId(alpha.id).get(0), 0);
    Util.saveMovieHistory(delta, GlobalMovie.getFilmDateiDb().getFilmDateienByMovieId(delta.id).get(0), 0);
    // Delta Haus is deleted after its play was recorded, so its history row outlives the movie.
    GlobalMovie.getMovieDb().deleteMovie(delta);
    MovieHistoryListActivity history = open(MovieHistoryListActivity.class, fromDrawer(R.id.menu_history_liste));
    ListView list = history.findViewById(R.id.list_movie_history);
    // The latest play comes first; its row shows title, folder and file separated by blank lines.
    assertEquals("Delta Haus\n\nKino/Delta Haus/\n\nDeltaHaus.mkv", list.getAdapter().getItem(0).toString());
    assertEquals(2, list.getAdapter().getCount());

    list.performItemClick(null, 0, 0);
    // The row of a deleted movie gives only a toast and opens nothing.
    assertEquals("Movie not found", ShadowToast.getTextOfLatestToast());
    list.performItemClick(null, 1, 1);
    assertOpensDetails(history, "Alpha Run");

    shadowOf(history).clickMenuItem(R.id.menu_clear);
    assertTrue(history.isFinishing());
    assertEquals(0, GlobalMovie.getMovieHistoryDb().countMovieHistory());
  }

  /**
   * Joins the adapter items like a list's toString, so the genre list can be compared as one
   * string.
   */
  private static String items(ListView list) {
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      sb.append(i == 0 ? "" : ", ").append(list.getAdapter().getItem(i));
    }
    return sb.append("]").toString();
  }
}
