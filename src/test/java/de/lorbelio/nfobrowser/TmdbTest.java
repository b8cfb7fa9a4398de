/*
 * Tests the TMDb look-ups from a movie's details screen and the loading of an actor's thumb,
 * against the TMDb process on port 8089 that answers for the key "test-key". Before each test the
 * preferences point the NAS, the picture memory, the TMDb URL and the key at that process, and the
 * databases are opened again. Four movies from the library folder are then stored as a scan would
 * store them, with genres, actors and covers but no actor thumbs. The tests drive the UI, wait for
 * the background results with waitFor, and compare the screen, the stored movie row and the cover
 * bytes with the server's data.
 */
package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.lorbelio.nfobrowser.sql.Actor;
import de.lorbelio.nfobrowser.sql.Genre;
import de.lorbelio.nfobrowser.sql.Movie;
import de.lorbelio.nfobrowser.util.GlobalMovie;

/** J14 (TMDb look-up from a movie's details), J16 (actor thumb from TMDb), and a missing API key. */
public class TmdbTest extends AppTest {
  /**
   * The same key goes to both the server and the preferences. The missing-key test removes it from
   * the preferences to get the server's invalid-key answer.
   */
  private static final String KEY = "test-key";
  /**
   * This field is static because JUnit creates a new instance for each test.
   */
  private static StandIn last; // the previous test's stand-in: its port must be free again

  @Before
  public void library() throws Exception {
    if (last != null) {
      // waitFor has no timeout and returns only after that process has exited.
      last.process.waitFor();
    }
    last = startStandIn("-cp", runtimeClassPath(), "stubs/tmdb/TmdbStandIn.java", "--host", LAN_IP,
        "--port", "8089", "--key", KEY, "--data", "stubs/tmdb/data.json");
    prefs().edit().putString(MyPreferenceActivity.PREFERENCE_NAS, "smb://" + LAN_IP + "/video/")
        .putString(MyPreferenceActivity.PREFERENCE_MEM, "internal")
        .putString(MyPreferenceActivity.PREFERENCE_TMDB_URL, "http://" + LAN_IP + ":8089/3")
        .putString(MyPreferenceActivity.PREFERENCE_TMDB_KEY, KEY).commit();
    GlobalMovie.initDBs(app);
    GlobalMovie.setAktuelleMoviesList(null);
    // Each folder has its own poster name (movie.jpg, folder.jpg, poster.jpg or name-poster.jpg),
    // and each is copied to cover(m).
    store("Der Leuchtturm (2004)", "movie.nfo", "movie.jpg");
    store("Fuchsjagd", "movie.nfo", "folder.jpg");
    store("Kalte Spur", "movie.nfo", "poster.jpg");
    store("Sternenstaub", "Sternenstaub.nfo", "Sternenstaub-poster.jpg");
  }

  /** The rows and cover a scan stores for a movie folder; its actor thumbs were not loaded. */
  private void store(String folder, String nfo, String poster) throws Exception {
    // The nfo is read as UTF-8 and its tags are taken with regular expressions, so only the first
    // match of each tag counts.
    String x = new String(Files.readAllBytes(new File("stubs/library/" + folder, nfo).toPath()), StandardCharsets.UTF_8);
    Movie m = new Movie();
    m.fullpath = folder + "/";
    m.ordner = folder;
    m.title = tag(x, "title");
    m.year = tag(x, "year");
    // The id prefers the <id> tag and falls back to <imdb>.
    m.imdbid = tag(x, "id") != null ? tag(x, "id") : tag(x, "imdb");
    m.rating = tag(x, "rating");
    m.plot = tag(x, "plot");
    m.id = GlobalMovie.getMovieDb().insertMovie(m);
    for (Matcher g = Pattern.compile("<genre>(.*?)</genre>").matcher(x); g.find(); ) {
      // Each "/"-separated part gets its own genre row, so "Drama/Mystery" gives Drama and
      // Mystery; the parts are not trimmed.
      for (String s : g.group(1).split("/")) {
        Genre genre = new Genre();
        genre.fk = m.id;
        genre.genre = s;
        GlobalMovie.getGenreDb().insertGenre(genre);
      }
    }
    // An actor is stored only when <name> is followed directly, with only whitespace between, by
    // <role>. hasThumb is left at its default.
    for (Matcher a = Pattern.compile("<name>(.*?)</name>\\s*<role>(.*?)</role>").matcher(x); a.find(); ) {
      Actor actor = new Actor();
      actor.fk = m.id;
      actor.name = a.group(1);
      actor.role = a.group(2);
      GlobalMovie.getActorDb().insertActor(actor);
    }
    // Files.copy without REPLACE_EXISTING throws if the cover file already exists.
    Files.copy(new File("stubs/library/" + folder, poster).toPath(), cover(m).toPath());
  }

  private static String tag(String xml, String name) {
    // Without DOTALL, the lazy match does not cross a line break, so a value that spans lines
    // comes back as null.
    Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
    return m.find() ? m.group(1) : null;
  }

  private static byte[] bytes(File f) throws Exception {
    return Files.readAllBytes(f.toPath());
  }

  /** Text list -> tap the movie -> its details screen. */
  private MovieDetailsActivity details(String title) {
    MyListActivity list = Robolectric.buildActivity(MyListActivity.class).setup().get();
    ListView lv = list.findViewById(R.id.list_my_movies);
    int pos = 0;
    // The search stops only at a matching title, so the title must be in the list.
    while (!title.equals(((Movie) lv.getAdapter().getItem(pos)).title)) {
      pos++;
    }
    lv.performItemClick(null, pos, pos);
    // The intent started by the tap opens the details screen with the extras the list put into it.
    Intent next = shadowOf(list).getNextStartedActivity();
    return Robolectric.buildActivity(MovieDetailsActivity.class, next).setup().get();
  }

  private static AlertDialog dialog() {
    // Pending main-looper work runs first, so the dialog opened by the previous click is the one
    // returned.
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  private static String text(MovieDetailsActivity d, int id) {
    return ((TextView) d.findViewById(id)).getText().toString();
  }

  /**
   * The bitmap height tells the pictures apart: 120 for the scanned poster and 90 after the TMDb
   * image.
   */
  private static int coverHeight(MovieDetailsActivity d) {
    return ((BitmapDrawable) ((ImageView) d.findViewById(R.id.imageView)).getDrawable()).getBitmap().getHeight();
  }

  @Test
  public void searchByTitlePickLoadsTheMovie() throws Exception {
    MovieDetailsActivity d = details("Sternenstaub");
    assertEquals(120, coverHeight(d)); // the scanned poster
    shadowOf(d).clickMenuItem(R.id.search_at_tmdb);
    // The negative button chooses the title search, and the positive button then confirms the
    // search text.
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Titel"
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Ok" with the title
    // The results arrive in the background, so waitFor polls until "Select Movie" is the latest
    // dialog.
    waitFor(() -> "Select Movie".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    // The title search finds two matches, listed as "title - year".
    assertEquals("[Sternenstaub - 2019, Sternenstaub und Asche - 1996]", Arrays.toString(shadowOf(dialog()).getItems()));
    shadowOf(dialog()).clickOnItem(0);
    waitFor(() -> text(d, R.id.text_movie_outline).startsWith("A freighter crew"));
    assertEquals("OK", ShadowToast.getTextOfLatestToast());
    assertEquals("6.9", text(d, R.id.text_movie_rating));
    assertEquals(90, coverHeight(d));
    Movie m = GlobalMovie.getMovieDb().getMovie(GlobalMovie.getAktuellesMovie().id);
    assertEquals("tt0770002", m.imdbid);
    assertTrue(m.plot.startsWith("A freighter crew"));
    // The cover file now holds exactly the server's image bytes.
    assertArrayEquals(bytes(new File("stubs/tmdb/images/sternenstaub.jpg")), bytes(cover(m)));
  }

  @Test
  public void loadByImdbId() throws Exception {
    MovieDetailsActivity d = details("Der Leuchtturm");
    ArrayList<View> search = new ArrayList<>();
    // The Search button is found by its text inside the scroll view, and the first match is used.
    d.findViewById(R.id.movieScrollView).findViewsWithText(search, "Search", View.FIND_VIEWS_WITH_TEXT);
    search.get(0).performClick();
    // The positive button looks the movie up by its stored IMDb ID, without asking for a title.
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "IMDb ID"
    waitFor(() -> text(d, R.id.text_movie_outline).startsWith("Mara takes over"));
    assertEquals("7.1", text(d, R.id.text_movie_rating));
    assertEquals("Drama, Mystery", text(d, R.id.text_movie_genres));
    assertEquals(90, coverHeight(d));
    Movie m = GlobalMovie.getMovieDb().getMovie(GlobalMovie.getAktuellesMovie().id);
    assertEquals("7.1", m.rating);
    assertArrayEquals(bytes(new File("stubs/tmdb/images/der_leuchtturm.jpg")), bytes(cover(m)));
  }

  /** No match for the title; then, with no API key set, the app shows TMDb's error and changes nothing. */
  @Test
  public void noMatchAndMissingKeyChangeNothing() throws Exception {
    MovieDetailsActivity d = details("Fuchsjagd");
    shadowOf(d).clickMenuItem(R.id.search_at_tmdb);
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Fuchsjagd's title matches nothing, so the only result is the toast.
    waitFor(() -> "No Matching Movies".equals(ShadowToast.getTextOfLatestToast()));

    prefs().edit().remove(MyPreferenceActivity.PREFERENCE_TMDB_KEY).commit();
    // The movie row and the cover are saved before the failing look-up so they can be compared
    // with what is there after it.
    Movie before = GlobalMovie.getMovieDb().getMovie(GlobalMovie.getAktuellesMovie().id);
    byte[] coverBefore = bytes(cover(before));
    shadowOf(d).clickMenuItem(R.id.search_at_tmdb);
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "IMDb ID"
    // String.valueOf turns a missing toast into "null", so the polled check does not throw before
    // any toast has been shown.
    waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Invalid API key"));
    Movie after = GlobalMovie.getMovieDb().getMovie(before.id);
    // These are the fields a successful look-up writes, so they must all be unchanged.
    assertEquals(Arrays.asList(before.title, before.year, before.imdbid, before.rating, before.plot),
        Arrays.asList(after.title, after.year, after.imdbid, after.rating, after.plot));
    assertEquals("Comedy, Crime", text(d, R.id.text_movie_genres));
    assertArrayEquals(coverBefore, bytes(cover(after)));
  }

  @Test
  public void loadThumbShowsTheActorsPicture() throws Exception {
    Intent drawer = new Intent(app, ActorsActivity.class).putExtra("fk_movie", -1L); // as the drawer's "Actors"
    ActorsActivity actors = Robolectric.buildActivity(ActorsActivity.class, drawer).setup().get();
    ListView lv = actors.findViewById(R.id.actor_liste);
    // populateItems lays out the rows, so getChildAt below can find the tapped row.
    shadowOf(lv).populateItems();
    int pos = 0;
    while (!"Otto Brandt".equals(((Actor) lv.getAdapter().getItem(pos)).name)) {
      pos++;
    }
    // A child's index is its adapter position minus the first visible position.
    View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
    ImageView icon = row.findViewById(R.id.icon43);
    // The drawable before loading is kept so that its replacement can be detected by identity.
    Drawable placeholder = icon.getDrawable();
    lv.performItemClick(row, pos, pos);
    shadowOf(dialog()).clickOnItem(0); // "Load Thumb"
    waitFor(() -> icon.getDrawable() != placeholder);
    // The loaded picture is 45 px wide.
    assertEquals(45, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    File pic = new File(MyPreferenceActivity.getMemForActorPics(app), "Otto.Brandt.jpg");
    assertArrayEquals(bytes(new File("stubs/tmdb/images/otto_brandt_profile.jpg")), bytes(pic));
    // Every row with that actor's name must be marked hasThumb, not only the row that was tapped.
    for (Actor a : GlobalMovie.getActorDb().getActorsByName("Otto Brandt")) {
      assertTrue(a.hasThumb);
    }
  }
}
