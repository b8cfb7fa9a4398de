package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import de.lorbelio.nfobrowser.sql.FilmDatei;
import de.lorbelio.nfobrowser.sql.Genre;
import de.lorbelio.nfobrowser.sql.Movie;
import de.lorbelio.nfobrowser.util.GlobalMovie;
import de.lorbelio.nfobrowser.util.NavigationDrawerAdapter;

/**
 * A library of four movies written through the app's SQLite helpers, with covers where the app
 * reads them, and the user's ways into the screens.
 */
public abstract class LibraryTest extends AppTest {

  protected Movie alpha, berg, comet, delta;

  @Before
  public void library() throws Exception {
    prefs().edit().putString(MyPreferenceActivity.PREFERENCE_MEM, "internal")
        .putString(MyPreferenceActivity.PREFERENCE_NAS, "smb://" + LAN_IP + "/video/").commit();
    ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing cover decodes to null, as on a phone
    GlobalMovie.initDBs(app);
    GlobalMovie.setSelectedGenre(null);
    GlobalMovie.setSelectionFilter(null);
    alpha = movie("Alpha Run", "2001", "7.5", 3000, "Filme/Alpha Run/", 0, "h264", "Action", "Drama");
    berg = movie("Berg Ruf", "1999", "8.1", 1000, "Filme/Berg Ruf/", 0, null, "Drama");
    comet = movie("Comet Tales", "2010", "6.0", 2000, "Serien/Comet Tales/", 1, "xvid", "Sci-Fi");
    comet.isSeason = true;
    GlobalMovie.getMovieDb().updateMovie(comet);
    delta = movie("Delta Haus", "2005", "5.2", 4000, "Kino/Delta Haus/", 1, "h264", "Action");
    writeCover(alpha, 300, Color.RED);
    writeCover(berg, 40, Color.BLUE);
  }

  private Movie movie(String title, String year, String rating, long lastModified, String fullpath,
      int nas, String codec, String... genres) {
    Movie m = new Movie();
    m.title = title;
    m.year = year;
    m.rating = rating;
    m.lastModified = lastModified;
    m.fullpath = fullpath;
    m.ordner = title;
    m.nrNas = nas;
    m.videoCodec = codec;
    m.id = GlobalMovie.getMovieDb().insertMovie(m);
    for (String name : genres) {
      Genre g = new Genre();
      g.fk = m.id;
      g.genre = name;
      GlobalMovie.getGenreDb().insertGenre(g);
    }
    FilmDatei f = new FilmDatei();
    f.fk = m.id;
    f.filmDatei = title.replace(" ", "") + ".mkv";
    GlobalMovie.getFilmDateiDb().insertFilmDatei(f);
    return m;
  }

  protected File cover(Movie m) {
    return new File(MyPreferenceActivity.getMemForPics(app), m.fullpath.replace("/", ".") + "jpg");
  }

  private void writeCover(Movie m, int width, int color) throws Exception {
    BufferedImage image = new BufferedImage(width, width * 3 / 2, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setColor(new java.awt.Color(color, true));
    g.fillRect(0, 0, width, width * 3 / 2);
    g.dispose();
    ImageIO.write(image, "png", cover(m));
  }

  protected static MainActivity main() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Taps the entry of the full drawer and returns the intent it started. */
  protected static Intent clickDrawer(ParentActivity a, int id) {
    ListView drawer = a.findViewById(R.id.navigation_drawer_left_main);
    int i = 0;
    while (((NavigationDrawerAdapter.NavDrawerLineEntry) drawer.getAdapter().getItem(i)).ID != id) {
      i++;
    }
    drawer.performItemClick(null, i, i);
    return shadowOf(a).getNextStartedActivity();
  }

  protected static Intent fromDrawer(int id) {
    return clickDrawer(main(), id);
  }

  protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
    assertEquals(cls.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  /** The options menu as the action bar builds it (the search field is its SearchView). */
  protected static Menu menu(Activity a) {
    Menu menu = new MenuBuilder(a);
    a.onCreateOptionsMenu(menu);
    return menu;
  }

  protected static void search(Activity a, String text) {
    ((SearchView) MenuItemCompat.getActionView(menu(a).findItem(R.id.action_search))).setQuery(text, true);
  }

  /** Clicks the menu item and, in the list dialog it opens, the entry with this text. */
  protected static void pick(Activity a, int menuId, String entry) {
    shadowOf(a).clickMenuItem(menuId);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    Adapter items = dialog.getListView().getAdapter();
    int i = 0;
    while (!entry.equals(items.getItem(i).toString())) {
      i++;
    }
    shadowOf(dialog).clickOnItem(i);
  }

  protected static String titles(Adapter adapter) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < adapter.getCount(); i++) {
      sb.append(i == 0 ? "" : ",").append(((Movie) adapter.getItem(i)).title);
    }
    return sb.toString();
  }

  protected static void assertOpensDetails(Activity a, String title) {
    assertEquals(MovieDetailsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    assertEquals(title, GlobalMovie.getAktuellesMovie().title);
  }

  protected static int color(ImageView v) {
    return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0);
  }

  protected static boolean shows(Drawable d, int resId) {
    return shadowOf(d).getCreatedFromResId() == resId;
  }
}
