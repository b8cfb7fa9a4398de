/*
 * Drives ActorsActivity under Robolectric. The tests read the shown rows through the list adapter,
 * type into the SearchView found in the window, and tap rows, checking which screen each tap
 * starts and which movie GlobalMovie then holds as current.
 */
package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import de.lorbelio.nfobrowser.util.GlobalMovie;

/** J16: the actors screen, all actors or a movie's, filtered by typing; a tap opens the actor's movie. */
public class ActorsTest extends LibraryTest {

  private ActorsActivity actors;

  private List<String> rows() {
    ListView list = actors.findViewById(R.id.actor_liste);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Each row is built fresh through getView with no convertView and read from its text43 view,
      // so the strings are what the adapter would display at that moment.
      rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text43)).getText().toString());
    }
    return rows;
  }

  /** Taps a row, answers "Continue" for an actor without thumb; returns the screen that opened. */
  private String tap(int row) {
    ListView list = actors.findViewById(R.id.actor_liste);
    list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    // Clearing the latest dialog keeps a later tap from picking up this one again.
    ShadowAlertDialog.reset();
    return opened(actors);
  }

  private static SearchView searchView(View v) {
    if (v instanceof SearchView) {
      return (SearchView) v;
    }
    // Searches the child views depth-first and returns the first SearchView it finds.
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      SearchView found = searchView(((ViewGroup) v).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private void type(SearchView search, String text, int rows) throws Exception {
    search.setQuery(text, false);
    // Filtering may finish after setQuery returns, so the test waits for the expected row count
    // instead of asserting at once.
    waitFor(() -> rows().size() == rows);
  }

  @Test
  public void allActorsFilterAndOpenTheirMovie() throws Exception {
    library();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView drawer = main.findViewById(R.id.mainlisteLeft);
    drawer.performItemClick(null, 4, 4); // "Actors"
    // Building the screen from the recorded intent passes on whatever extras the drawer set.
    actors = Robolectric.buildActivity(ActorsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    assertEquals("[Jonas Weber, Mara Lindqvist, Tobias Renner]", rows().toString());

    actors.getWindow().getDecorView().findViewById(R.id.action_search_actor).performClick();
    // Idling the main looper lets the expanded search view be laid out before it is looked up.
    shadowOf(Looper.getMainLooper()).idle();
    SearchView search = searchView(actors.getWindow().getDecorView());
    type(search, "lind", 1);
    assertEquals("[Mara Lindqvist]", rows().toString());
    type(search, "xyz", 0); // no actor of that name: an empty list
    type(search, "", 3);
    assertEquals("[Jonas Weber, Mara Lindqvist, Tobias Renner]", rows().toString());

    // Row 2 leads straight to the details screen, and its movie becomes the current one in
    // GlobalMovie.
    assertEquals("MovieDetailsActivity", tap(2));
    assertEquals("Alpha Run", GlobalMovie.getAktuellesMovie().title);
    // An actor of several movies: first his roles, then the movie of the one tapped.
    assertEquals("nothing", tap(0));
    assertEquals("[Jonas Weber\nas Läufer\nAlpha Run, Jonas Weber\nas Bergführer\nBerg Ruf]", rows().toString());
    assertEquals("MovieDetailsActivity", tap(1));
    assertEquals("Berg Ruf", GlobalMovie.getAktuellesMovie().title);
  }

  @Test
  public void aMoviesActorsFromItsDetails() throws Exception {
    MovieDetailsActivity d = openDetails(1);
    shadowOf(d).clickMenuItem(R.id.action_actors);
    Intent intent = shadowOf(d).getNextStartedActivity();
    // The intent carries the movie's id as fk_movie, and the actors screen built from it lists
    // only that movie's actors.
    assertEquals(berg.id, intent.getLongExtra("fk_movie", 0));
    actors = Robolectric.buildActivity(ActorsActivity.class, intent).setup().get();
    assertEquals("[Mara Lindqvist\nas Ines\nBerg Ruf, Jonas Weber\nas Bergführer\nBerg Ruf]", rows().toString());
  }
}
