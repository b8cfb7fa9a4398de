/*
 * Scans the Samba share through the app's scan path, then checks what landed in the movie, genre,
 * actor and file databases, in the cover and actor picture folders, and in the text list. Each
 * test first points the NAS settings at a share with setNas, runs scan, and compares the status
 * text it returns before reading the stored rows through GlobalMovie. The second test changes the
 * share on disk between a full scan and an only-new scan, and puts the share back in a finally
 * block. The third test logs in to a password share, first with a wrong password and then with the
 * right one.
 */
package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import de.lorbelio.nfobrowser.sql.Movie;
import de.lorbelio.nfobrowser.util.GlobalMovie;

/** J4: scanning the Samba share with ReadSmbService, full and only new, guest and password share. */
public class ScanServiceTest extends NasTestBase {

  @Test
  public void fullScanStoresMoviesGenresActorsFilesCoversAndThumbs() throws Exception {
    // The TMDb process on port 8089 with key "k" has to be up before the scan, because the test
    // later checks its log for the request for lena_sommer.jpg.
    StandIn tmdb = startStandIn("-cp", runtimeClassPath(), "stubs/tmdb/TmdbStandIn.java", "--host", LAN_IP,
        "--port", "8089", "--key", "k", "--data", "stubs/tmdb/data.json");
    setNas(VIDEO, null, null, true);
    // There are 7 movie files but only six titles in the list below: Fuchsjagd alone has two file
    // rows, as the check further down shows.
    assertEquals("Scan Finished with 7 Moviefiles, 4 Actors, (0 Scan Errors)", scan(false));

    // Movies are looked up by their folder path on the share, with a trailing slash.
    Movie leuchtturm = GlobalMovie.getMovieDb().getMovieByFullpath("Der Leuchtturm (2004)/");
    assertEquals("Der Leuchtturm", leuchtturm.title);
    assertEquals(112, leuchtturm.duration);
    assertEquals("de/en", leuchtturm.language);
    assertEquals("[Drama, Mystery]", genres(leuchtturm));
    // get(1) relies on the actor rows of a movie coming back in a fixed order.
    assertEquals("Kapitän Ohm", GlobalMovie.getActorDb().getActorsFromMovie(leuchtturm.id).get(1).role);
    Movie fuchsjagd = GlobalMovie.getMovieDb().getMovieByFullpath("Fuchsjagd/");
    assertEquals("[Comedy, Crime]", genres(fuchsjagd));
    assertEquals(2, GlobalMovie.getFilmDateiDb().getFilmDateienByMovieId(fuchsjagd.id).size());
    // Cover files are named after the movie folder and end in ".jpg". The season entry's file
    // joins its parts with a dot, while the list shows the title "Hafenwache Season 1".
    File pics = MyPreferenceActivity.getMemForPics(app);
    assertTrue(new File(pics, "Fuchsjagd.jpg").length() > 0);
    assertTrue(new File(pics, "Hafenwache.Season 1.jpg").length() > 0);
    File actorPics = MyPreferenceActivity.getMemForActorPics(app);
    // The server must have been asked for the picture, and the stored file name uses the actor's
    // name with a dot in place of the space.
    assertTrue(tmdb.logged("lena_sommer.jpg"));
    assertTrue(new File(actorPics, "Lena.Sommer.jpg").length() > 0);

    ListView list = openList().findViewById(R.id.list_my_movies);
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      titles.add(((Movie) list.getAdapter().getItem(i)).title);
    }
    // sort(null) uses the natural String order, so the check does not depend on the order the list
    // itself uses.
    titles.sort(null);
    assertEquals("[Der Leuchtturm, Fuchsjagd, Hafenwache Season 1, Kalte Spur, Sternenstaub, Urlaubsvideo 2021]",
        titles.toString());
  }

  @Test
  public void onlyNewAddsNewFolderAndRereadsChangedNfo() throws Exception {
    // The full scan gives the only-new scan a stored state to compare against.
    setNas(VIDEO, null, null, false);
    scan(false);
    File neu = new File(SHARE, "Nebelbank");
    File kalt = new File(SHARE, "Kalte Spur/movie.nfo");
    // The finally block restores the share even when the scan or an assertion inside the try
    // fails, because the other tests scan the same directory.
    try {
      neu.mkdir();
      Files.write(new File(neu, "Nebelbank.mkv").toPath(), "video".getBytes());
      Files.write(new File(neu, "movie.nfo").toPath(),
          ("<movie><title>Nebelbank</title><runtime>95</runtime><fileinfo><streamdetails><video><duration>95"
          + "</duration><codec>h264</codec></video></streamdetails></fileinfo><genre>Horror</genre></movie>").getBytes());
      // The genre and the plot are changed in place, so the only-new scan must notice that this
      // nfo changed and read it again.
      Files.write(kalt.toPath(), new String(Files.readAllBytes(kalt.toPath()), "UTF-8") // edited in place
          .replace("Thriller", "Western").replace("A winter search", "A summer search").getBytes("UTF-8"));
      // 2 movie files are the new Nebelbank folder and the reread Kalte Spur, so the folders that
      // did not change were skipped.
      assertTrue(scan(true).startsWith("Scan Finished with 2 Moviefiles"));
    } finally {
      Files.delete(new File(neu, "Nebelbank.mkv").toPath());
      Files.delete(new File(neu, "movie.nfo").toPath());
      Files.delete(neu.toPath());
      restore("Kalte Spur/movie.nfo");
    }
    // These checks read what the only-new scan stored, after the share was restored. A count of 7
    // that includes Nebelbank means the changed Kalte Spur was updated and not stored a second
    // time.
    assertEquals(7, GlobalMovie.getMovieDb().countMovie());
    assertEquals("[Horror]", genres(GlobalMovie.getMovieDb().getMovieByFullpath("Nebelbank/")));
    Movie kalteSpur = GlobalMovie.getMovieDb().getMovieByFullpath("Kalte Spur/");
    assertTrue(kalteSpur.plot.startsWith("A summer search"));
    assertEquals("[Western]", genres(kalteSpur));
    // The old genre must be gone from the genre list as a whole, not only from Kalte Spur's rows.
    assertFalse(GlobalMovie.getGenreDb().getStringListOfGenres().contains("Thriller"));
    // Anna Berg still has three actor rows, so the reread neither dropped nor doubled her rows.
    assertEquals(3, GlobalMovie.getActorDb().getActorsByName("Anna Berg").size());
  }

  @Test
  public void passwordShareNeedsTheRightPassword() throws Exception {
    String share = "smb://" + LAN_IP + "/private/";
    // The first try uses the wrong password "falsch".
    setNas(share, "nfo", "falsch", false);
    // A failed login shows up as the jcifs authentication exception in the status text, and the
    // same message is shown as a toast.
    assertTrue(scan(false).startsWith("Err in Scan Service: jcifs.smb.SmbAuthException"));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Err in Scan Service"));
    setNas(share, "nfo", "nfo-pass", false);
    // Unlike the full scan of the video share, this status text has no actor count.
    assertEquals("Scan Finished with 1 Moviefiles (0 Scan Errors)", scan(false));
  }

  /**
   * Returns a movie's genre names in list form such as "[Drama, Mystery]", in the order
   * getGenresByMovieId returns them; the assertions depend on that order.
   */
  private static String genres(Movie movie) {
    List<String> names = new ArrayList<>();
    GlobalMovie.getGenreDb().getGenresByMovieId(movie.id).forEach(g -> names.add(g.genre));
    return names.toString();
  }
}
