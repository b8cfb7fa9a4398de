/*
 * Edits the first library movie on the details screen and changes its genres in a checked-item
 * dialog, then saves and confirms. It compares the movie row and its genre rows in the database
 * with what the screen shows. Deleting the entry afterwards must remove the movie with its genre
 * and actor rows and show the next movie, leaving three.
 */
package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import de.lorbelio.nfobrowser.sql.Genre;
import de.lorbelio.nfobrowser.sql.Movie;
import de.lorbelio.nfobrowser.util.GlobalMovie;

/** J11: edit mode of the details saves title, year, rating, outline and genres; delete removes the row. */
public class EditTest extends LibraryTest {

  @Test
  public void editSavesToTheDatabaseAndDeleteRemovesTheRow() throws Exception {
    MovieDetailsActivity d = openDetails(0);
    // Edit mode shows EditTexts for these fields; what is typed is stored only after the save item
    // and its confirmation.
    shadowOf(d).clickMenuItem(R.id.movie_edit_entry);
    ((EditText) d.findViewById(R.id.edit_movie_title)).setText("Alpha Run Redux");
    ((EditText) d.findViewById(R.id.edit_movie_year)).setText("2002");
    ((EditText) d.findViewById(R.id.edit_movie_rating)).setText("8.0");
    ((EditText) d.findViewById(R.id.edit_movie_outline)).setText("Der Lauf im Morgengrauen.");
    // A tap on the genres (the text view takes only the finger's down) opens the genre dialog.
    TextView genres = d.findViewById(R.id.text_movie_genres);
    long t = SystemClock.uptimeMillis();
    genres.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
    shadowOf(Looper.getMainLooper()).idle(); // the dialog is drawn with its genres checked
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The dialog lists every genre of the library. Action and Drama start checked for this movie,
    // as the final "Action Sci-Fi" shows.
    assertEquals("[Action, Drama, Sci-Fi]", java.util.Arrays.toString(shadowOf(dialog).getItems()));
    shadowOf(dialog).clickOnItem(1); // Drama off
    shadowOf(dialog).clickOnItem(2); // Sci-Fi on
    // The positive button closes the genre dialog and applies the choice to the screen.
    press(AlertDialog.BUTTON_POSITIVE);
    shadowOf(d).clickMenuItem(R.id.menue_saver);
    // A second dialog confirms the save; without this press nothing reaches the database.
    press(AlertDialog.BUTTON_POSITIVE);

    Movie saved = GlobalMovie.getMovieDb().getMovie(alpha.id);
    StringBuilder stored = new StringBuilder(saved.title + " " + saved.year + " " + saved.rating + " " + saved.plot);
    // Genres are appended in the order the helper returns them, which the assertion expects as
    // Action, then Sci-Fi.
    for (Genre g : GlobalMovie.getGenreDb().getGenresByMovieId(saved.id)) {
      stored.append(" ").append(g.genre);
    }
    assertEquals("Alpha Run Redux 2002 8.0 Der Lauf im Morgengrauen. Action Sci-Fi", stored.toString());
    // The screen shows the same values, with the genres joined by ", ".
    assertEquals("Alpha Run Redux 2002 8.0 Der Lauf im Morgengrauen. Action, Sci-Fi",
        String.join(" ", shown(d, R.id.text_movie_title), shown(d, R.id.text_movie_year),
            shown(d, R.id.text_movie_rating), shown(d, R.id.text_movie_outline), shown(d, R.id.text_movie_genres)));

    shadowOf(d).clickMenuItem(R.id.movie_entry_delete);
    assertNull(GlobalMovie.getMovieDb().getMovie(saved.id));
    // Its genres and actors go with it: the genre and actor screens offer no movie that is gone.
    assertEquals(0, GlobalMovie.getGenreDb().getGenresByMovieId(saved.id).size()
        + GlobalMovie.getActorDb().getActorsFromMovie(saved.id).size());
    // Four library movies minus the deleted one.
    assertEquals(3, GlobalMovie.getMovieDb().countMovie());
    // After the delete, the screen moves on to the next movie in the list.
    assertEquals("Berg Ruf", shown(d, R.id.text_movie_title));
  }

  /**
   * Fails if the view is hidden, which shows that edit mode has ended and the plain text views are
   * back.
   */
  private static String shown(MovieDetailsActivity d, int id) {
    TextView v = d.findViewById(id);
    assertEquals(android.view.View.VISIBLE, v.getVisibility());
    return v.getText().toString();
  }
}
