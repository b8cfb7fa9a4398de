package de.lorbelio.nfobrowser;

import android.content.Intent;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import de.lorbelio.nfobrowser.sql.Actor;
import de.lorbelio.nfobrowser.sql.FilmDatei;
import de.lorbelio.nfobrowser.sql.Genre;
import de.lorbelio.nfobrowser.sql.Movie;
import de.lorbelio.nfobrowser.util.GlobalMovie;

/** Base of the screen tests: a library of three movies written through the app's SQLite helpers. */
public abstract class ScreenTest extends AppTest {

  protected static final String NAS = "smb://" + LAN_IP + "/video/";
  protected final List<Movie> movies = new ArrayList<>();

  /** Movies (sorted by title), their genres, actors ("name/role"), one file each and the cover. */
  protected void library() throws Exception {
    prefs().edit().putString(MyPreferenceActivity.PREFERENCE_NAS, NAS)
        .putString(MyPreferenceActivity.PREFERENCE_MEM, "sdcard0").commit(); // as the settings screen stores it
    GlobalMovie.initDBs(app);
    add("Copper Mountain", "2015", "6.8", "Ein Sheriff gegen die Mine.", "copper_mountain", new String[] {"Western"},
        "Jonas Weber/Sheriff", "Tobias Renner/Minenboss");
    add("Harbour Lights", "2011", "7.5", "Ein Hafen bei Nacht.", "harbour_lights", new String[] {"Drama", "Thriller"},
        "Mara Lindqvist/Ines", "Jonas Weber/Kapitän");
    add("Quiet Orbit", "2019", "8.1", "Stille im All.", "quiet_orbit", new String[] {"Sci-Fi"}, "Mara Lindqvist/Pilotin");
  }

  private void add(String title, String year, String rating, String plot, String pic, String[] genres, String... actors)
      throws Exception {
    Movie m = new Movie();
    m.title = title;
    m.year = year;
    m.rating = rating;
    m.plot = plot;
    m.mpa = "FSK 12";
    m.ordner = title;
    m.fullpath = "Filme/" + title + "/";
    m.filesize = 700;
    m.duration = 95;
    m.width = 1920;
    m.height = 1080;
    m.videoCodec = "h264";
    m.channels = 6;
    m.audioCodec = "ac3";
    m.imdbid = "tt00" + movies.size();
    m.id = GlobalMovie.getMovieDb().insertMovie(m);
    movies.add(m);
    for (String g : genres) {
      Genre genre = new Genre();
      genre.fk = m.id;
      genre.genre = g;
      GlobalMovie.getGenreDb().insertGenre(genre);
    }
    for (String a : actors) {
      Actor actor = new Actor();
      actor.fk = m.id;
      actor.name = a.split("/")[0];
      actor.role = a.split("/")[1];
      GlobalMovie.getActorDb().insertActor(actor);
    }
    FilmDatei f = new FilmDatei();
    f.fk = m.id;
    f.filmDatei = title + ".mkv";
    GlobalMovie.getFilmDateiDb().insertFilmDatei(f);
    Files.copy(new File("stubs/tmdb/images/" + pic + ".jpg").toPath(), cover(m).toPath(),
        StandardCopyOption.REPLACE_EXISTING);
  }

  /** Where the app reads a movie's cover. */
  protected File cover(Movie m) {
    return new File(MyPreferenceActivity.getMemForPics(app) + "/" + m.fullpath.replace("/", ".") + "jpg");
  }

  /** Presses a button of the latest dialog and lets the main looper run what it posted. */
  protected static void press(int which) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  /** What the last action opened: the started activity, the URL of a VIEW intent, or a dialog's title. */
  protected static String opened(android.app.Activity a) {
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    Intent next = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
    android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    ShadowAlertDialog.reset();
    if (next != null) {
      return next.getComponent() != null ? next.getComponent().getClassName().replace("de.lorbelio.nfobrowser.", "") : next.getDataString();
    }
    return d == null ? "nothing" : "dialog " + org.robolectric.Shadows.shadowOf(d).getTitle();
  }
}
