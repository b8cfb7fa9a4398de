/*
 * Builds a fixed four-movie library in the app's SQLite tables through GlobalMovie, and supplies
 * the gestures the screen tests use to reach and inspect screens. library() resets GlobalMovie's
 * selection state and the preferences first. movie() then inserts each row, plus its genre, actor
 * and file rows keyed by the id it gets back. writeCover() puts single-color PNG covers where
 * cover() points. The other helpers drive activities through Robolectric: clickDrawer and pick
 * scan an adapter for the wanted entry, search submits a query to the SearchView, and press and
 * opened idle the main looper so posted work runs before results are read.
 */
package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import de.lorbelio.nfobrowser.sql.Actor;
import de.lorbelio.nfobrowser.sql.FilmDatei;
import de.lorbelio.nfobrowser.sql.Genre;
import de.lorbelio.nfobrowser.sql.Movie;
import de.lorbelio.nfobrowser.util.GlobalMovie;
import de.lorbelio.nfobrowser.util.NavigationDrawerAdapter;

/**
 * Base of the screen tests: a library of four movies written through the app's SQLite helpers, with
 * covers where the app reads them, and the user's ways into the screens.
 */
public abstract class LibraryTest extends AppTest {

  /**
   * NAS URL that library() stores; movie fullpaths such as "Filme/Alpha Run/" are relative folders
   * that also end in a slash.
   */
  protected static final String NAS = "smb://" + LAN_IP + "/video/";
  /**
   * Set by library(); their ids come from the inserts, so they only mean something after library()
   * ran in the same test.
   */
  protected Movie alpha, berg, comet, delta;

  /** NAS 1 and the movies alpha, berg, comet, delta (by title): genres, actors ("name/role"), a file each, two covers. */
  protected void library() throws Exception {
    // commit() writes synchronously, so the values are in place before GlobalMovie or any activity
    // reads them.
    prefs().edit().putString(MyPreferenceActivity.PREFERENCE_MEM, "internal")
        .putString(MyPreferenceActivity.PREFERENCE_NAS, NAS).commit();
    ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing cover decodes to null, as on a phone
    // The databases must exist before the inserts below, and the selection setters clear a genre
    // or filter left in GlobalMovie by an earlier test.
    GlobalMovie.initDBs(app);
    GlobalMovie.setSelectedGenre(null);
    GlobalMovie.setSelectionFilter(null);
    // Titles sort alpha, berg, comet, delta, while the lastModified values (3000, 1000, 2000,
    // 4000), years and ratings are in other orders; sorting by lastModified descending, for
    // example, gives delta, alpha, comet, berg.
    alpha = movie("Alpha Run", "2001", "7.5", 3000, "Filme/Alpha Run/", 0, "h264", "Ein Lauf gegen die Zeit.",
        new String[] {"Action", "Drama"}, "Jonas Weber/Läufer", "Tobias Renner/Trainer");
    berg = movie("Berg Ruf", "1999", "8.1", 1000, "Filme/Berg Ruf/", 0, null, "Ein Ruf aus den Bergen.",
        new String[] {"Drama"}, "Mara Lindqvist/Ines", "Jonas Weber/Bergführer");
    comet = movie("Comet Tales", "2010", "6.0", 2000, "Serien/Comet Tales/", 1, "xvid", "Ein Komet kehrt zurück.",
        new String[] {"Sci-Fi"}, "Mara Lindqvist/Pilotin");
    // isSeason is set after the insert, so the row is written again with updateMovie to store it.
    comet.isSeason = true;
    GlobalMovie.getMovieDb().updateMovie(comet);
    // Delta gets no actor strings, so its varargs array is empty and it has no actor rows.
    delta = movie("Delta Haus", "2005", "5.2", 4000, "Kino/Delta Haus/", 1, "h264", "Ein Haus am Delta.",
        new String[] {"Action"});
    // Only alpha and berg get cover files; comet and delta have none, which the tests use to see
    // the placeholder image.
    writeCover(alpha, 300, Color.RED);
    writeCover(berg, 40, Color.BLUE);
  }

  /**
   * Inserts the movie first, because its returned id is the fk of every genre, actor and file row;
   * the fields not passed are the same for all four, and imdbid is "tt0" plus the year, e.g.
   * "tt02001".
   */
  private Movie movie(String title, String year, String rating, long lastModified, String fullpath,
      int nas, String codec, String plot, String[] genres, String... actors) {
    Movie m = new Movie();
    m.title = title;
    m.year = year;
    m.rating = rating;
    m.lastModified = lastModified;
    m.fullpath = fullpath;
    m.ordner = title;
    m.nrNas = nas;
    m.videoCodec = codec;
    m.plot = plot;
    m.mpa = "FSK 12";
    m.filesize = 700;
    m.duration = 95;
    m.width = 1920;
    m.height = 1080;
    m.channels = 6;
    m.audioCodec = "ac3";
    m.imdbid = "tt0" + year;
    m.id = GlobalMovie.getMovieDb().insertMovie(m);
    for (String name : genres) {
      Genre g = new Genre();
      g.fk = m.id;
      g.genre = name;
      GlobalMovie.getGenreDb().insertGenre(g);
    }
    for (String a : actors) {
      Actor actor = new Actor();
      actor.fk = m.id;
      // Each actor string needs a "/": "A/B" gives name "A" and role "B", and without a slash
      // index 1 throws ArrayIndexOutOfBoundsException.
      actor.name = a.split("/")[0];
      actor.role = a.split("/")[1];
      GlobalMovie.getActorDb().insertActor(actor);
    }
    FilmDatei f = new FilmDatei();
    f.fk = m.id;
    // The file name is the title without spaces plus ".mkv", e.g. "Alpha Run" becomes
    // "AlphaRun.mkv".
    f.filmDatei = title.replace(" ", "") + ".mkv";
    GlobalMovie.getFilmDateiDb().insertFilmDatei(f);
    return m;
  }

  private void writeCover(Movie m, int width, int color) throws Exception {
    // Covers have a 2:3 shape with integer height: 300 gives 300x450 and 40 gives 40x60, filled
    // with one color so color() can read any pixel.
    BufferedImage image = new BufferedImage(width, width * 3 / 2, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    // The true flag keeps the alpha byte of the Android ARGB int, so the written pixel matches
    // Color.RED or Color.BLUE exactly.
    g.setColor(new java.awt.Color(color, true));
    g.fillRect(0, 0, width, width * 3 / 2);
    g.dispose();
    ImageIO.write(image, "png", cover(m));
  }

  protected static MainActivity main() {
    // setup() runs the activity through its start-up lifecycle, so views and adapters exist when
    // the caller reads them.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Taps the entry of the full drawer and returns the intent it started. */
  protected static Intent clickDrawer(ParentActivity a, int id) {
    ListView drawer = a.findViewById(R.id.navigation_drawer_left_main);
    int i = 0;
    // Assumes the id is present; if it is not, getItem runs past the end of the adapter and
    // throws.
    while (((NavigationDrawerAdapter.NavDrawerLineEntry) drawer.getAdapter().getItem(i)).ID != id) {
      i++;
    }
    drawer.performItemClick(null, i, i);
    // getNextStartedActivity consumes the recorded intent, so a later call sees the next start or
    // null.
    return shadowOf(a).getNextStartedActivity();
  }

  protected static Intent fromDrawer(int id) {
    return clickDrawer(main(), id);
  }

  /** The library, then the details of the movie at this position of all movies, as a tap in a list opens them. */
  protected MovieDetailsActivity openDetails(int position) throws Exception {
    library();
    // The position indexes the order getAllMovies(0) returns, which the details screen pages
    // through.
    GlobalMovie.setAktuelleMoviesList(GlobalMovie.getMovieDb().getAllMovies(0));
    GlobalMovie.setAktuellePosition(position);
    return Robolectric.buildActivity(MovieDetailsActivity.class).setup().get();
  }

  protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
    // Fails on a mismatched intent before building, so a wrong drawer entry is reported as such
    // and not as a broken screen.
    assertEquals(cls.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  /** The options menu as the action bar builds it (the search field is its SearchView). */
  protected static Menu menu(Activity a) {
    // A MenuBuilder lets onCreateOptionsMenu inflate a real menu without an action bar.
    Menu menu = new MenuBuilder(a);
    a.onCreateOptionsMenu(menu);
    return menu;
  }

  /**
   * Each call builds a new menu, so the query goes to the SearchView and listeners just set up by
   * onCreateOptionsMenu; submit true fires the submit listener as the search key would.
   */
  protected static void search(Activity a, String text) {
    ((SearchView) MenuItemCompat.getActionView(menu(a).findItem(R.id.action_search))).setQuery(text, true);
  }

  /** Clicks the menu item and, in the list dialog it opens, the entry with this text. */
  protected static void pick(Activity a, int menuId, String entry) {
    // clickMenuItem runs the activity's item handler, which is expected to show the list dialog
    // read next.
    shadowOf(a).clickMenuItem(menuId);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    Adapter items = dialog.getListView().getAdapter();
    int i = 0;
    // Entries are matched by toString(); a missing entry makes getItem run past the end and throw.
    while (!entry.equals(items.getItem(i).toString())) {
      i++;
    }
    shadowOf(dialog).clickOnItem(i);
  }

  protected static String titles(Adapter adapter) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < adapter.getCount(); i++) {
      // Gives titles joined by commas without spaces, e.g. "Alpha Run,Berg Ruf"; every item must
      // be a Movie.
      sb.append(i == 0 ? "" : ",").append(((Movie) adapter.getItem(i)).title);
    }
    return sb.toString();
  }

  protected static void assertOpensDetails(Activity a, String title) {
    assertEquals(MovieDetailsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    // The details screen shows GlobalMovie's current movie, so its title shows which row the tap
    // selected.
    assertEquals(title, GlobalMovie.getAktuellesMovie().title);
  }

  protected static int color(ImageView v) {
    // Reads only the top-left pixel, which is enough because each cover has a single color; a
    // drawable that is not a BitmapDrawable throws ClassCastException.
    return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0);
  }

  protected static boolean shows(Drawable d, int resId) {
    // Robolectric records the resource a drawable was loaded from, which identifies placeholder
    // images.
    return shadowOf(d).getCreatedFromResId() == resId;
  }

  /** Presses a button of the latest dialog and lets the main looper run what it posted. */
  protected static void press(int which) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    // Runs the work the click posted to the main looper before the caller checks its results.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** What the last action opened: the started activity, the URL of a VIEW intent, or a dialog's title. */
  protected static String opened(Activity a) {
    // Idles first so starts and dialogs posted by the last action are recorded before reading
    // them.
    shadowOf(Looper.getMainLooper()).idle();
    Intent next = shadowOf(a).getNextStartedActivity();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    // Resetting clears the latest dialog, so the next call reports "nothing" unless a new one
    // opens.
    ShadowAlertDialog.reset();
    if (next != null) {
      // Activity intents give the class name without the package, e.g. "MovieDetailsActivity";
      // intents without a component, such as a VIEW of a URL, give their data string.
      return next.getComponent() != null ? next.getComponent().getClassName().replace("de.lorbelio.nfobrowser.", "") : next.getDataString();
    }
    return d == null ? "nothing" : "dialog " + shadowOf(d).getTitle();
  }
}
