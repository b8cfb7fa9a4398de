/*
 * Scans the sample share into the database, then drives the details screen of "Kalte Spur". A
 * rescan must show an edited movie.nfo. With the NAS preference pointing at a missing share, a
 * rescan must keep the stored movie, genres and actors. A copy back must write the nfo, a backup
 * and a copy of the poster, and a later rescan must read them back unchanged. The finally blocks
 * put the share files back so later tests see the sample library.
 */
package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import de.lorbelio.nfobrowser.sql.Genre;
import de.lorbelio.nfobrowser.util.GlobalMovie;

/** J12: rescan one movie from its details screen, copy it back to the share. */
public class MovieNasTest extends NasTestBase {

  @Test
  public void rescanShowsTheChangedNfo() throws Exception {
    setNas(VIDEO, null, null, false);
    scan(false);
    MovieDetailsActivity details = openDetails("Kalte Spur");
    File nfo = new File(SHARE, "Kalte Spur/movie.nfo");
    try {
      // Reads the current nfo and swaps one phrase, so only the outline differs from what the scan
      // stored.
      write("Kalte Spur/movie.nfo", new String(Files.readAllBytes(nfo.toPath()), "UTF-8")
          .replace("A winter search", "A summer search"));
      shadowOf(details).clickMenuItem(R.id.movie_entry_rescan);
      // The rescan finishes in the background, so the outline view is polled.
      waitFor(() -> text(details, R.id.text_movie_outline).startsWith("A summer search"));
    } finally {
      restore("Kalte Spur/movie.nfo");
    }
    // With the NAS unreachable the rescan keeps the movie, its genres and actors.
    long id = GlobalMovie.getAktuellesMovie().id;
    // The sample nfo gives this movie one genre and two actors.
    String kept = "1 genres, 2 actors";
    assertEquals(kept, genresAndActors(id));
    // The share path does not exist, so the rescan fails.
    prefs().edit().putString(MyPreferenceActivity.PREFERENCE_NAS, "smb://" + LAN_IP + "/gone/").commit();
    shadowOf(details).clickMenuItem(R.id.movie_entry_rescan);
    // String.valueOf turns a missing toast into "null", so startsWith does not throw while
    // waiting.
    waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Fehler beim ReScan"));
    assertEquals("Kalte Spur", GlobalMovie.getMovieDb().getMovie(id).title);
    assertEquals(kept, genresAndActors(id));
  }

  @Test
  public void copyBackWritesNfoBackupAndPosterWhichAScanReadsBack() throws Exception {
    setNas(VIDEO, null, null, false);
    scan(false);
    File folder = new File(SHARE, "Kalte Spur");
    byte[] original = Files.readAllBytes(new File(folder, "movie.nfo").toPath());
    try {
      Genre amp = new Genre(); // a genre with '&' is written escaped; else the actors are lost on reading back
      amp.fk = GlobalMovie.getMovieDb().getMovieByFullpath("Kalte Spur/").id;
      amp.genre = "Crime & Mystery";
      GlobalMovie.getGenreDb().insertGenre(amp);
      MovieDetailsActivity details = openDetails("Kalte Spur");
      String video = text(details, R.id.text_video);
      String genres = text(details, R.id.text_movie_genres);
      File nfo = new File(folder, "movie.nfo");
      // An array lets the lambda read the timestamp the loop updates.
      long[] written = {nfo.lastModified()};
      for (int i = 0; i < 2; i++) { // tasks run one after another; the second finds movie.jpg and ends
        shadowOf(details).clickMenuItem(R.id.movie_copy_back);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each copy back is done when the nfo's modification time changes from the value seen
        // before.
        waitFor(() -> nfo.lastModified() != written[0]);
        written[0] = nfo.lastModified();
      }
      // The backup must hold the bytes from before any copy back.
      assertArrayEquals(original, Files.readAllBytes(new File(folder, "movie.nfo.bak").toPath()));
      assertTrue(new String(Files.readAllBytes(new File(folder, "movie.nfo").toPath()), "UTF-8")
          .contains("<title>Kalte Spur</title>"));
      // movie.jpg must be a byte-for-byte copy of the share's poster.jpg.
      assertArrayEquals(Files.readAllBytes(new File(folder, "poster.jpg").toPath()),
          Files.readAllBytes(new File(folder, "movie.jpg").toPath()));
      // The stored last-movie value changes when the rescan completes, so it serves as the end
      // signal.
      long before = MyPreferenceActivity.getLastMovie(app);
      shadowOf(details).clickMenuItem(R.id.movie_entry_rescan);
      waitFor(() -> MyPreferenceActivity.getLastMovie(app) != before);
      assertEquals("Kalte Spur", text(details, R.id.text_movie_title));
      // The video line and genre line seen before the copy back, including the "Crime & Mystery"
      // genre, must survive writing and reading back.
      assertEquals(video, text(details, R.id.text_video));
      assertEquals(genres, text(details, R.id.text_movie_genres));
      assertEquals(2, GlobalMovie.getActorDb().getActorsFromMovie(
          GlobalMovie.getMovieDb().getMovieByFullpath("Kalte Spur/").id).size());
    } finally {
      // Removes the files the copy back created, whether or not the assertions passed.
      Files.deleteIfExists(new File(folder, "movie.nfo.bak").toPath());
      Files.deleteIfExists(new File(folder, "movie.jpg").toPath());
      restore("Kalte Spur/movie.nfo");
    }
  }

  private static String genresAndActors(long id) {
    return GlobalMovie.getGenreDb().getGenresByMovieId(id).size() + " genres, "
        + GlobalMovie.getActorDb().getActorsFromMovie(id).size() + " actors";
  }

  private static String text(MovieDetailsActivity details, int id) {
    return ((TextView) details.findViewById(id)).getText().toString();
  }
}
