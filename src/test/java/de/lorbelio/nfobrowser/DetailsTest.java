/*
 * Exercises the details screen, the new-picture dialog and the cover-only screen for movies of the
 * LibraryTest library, opened by list position through openDetails. Gestures are built as down,
 * move and up events, and the main looper is idled afterwards so that flings and taps take effect
 * before the next assertion. Lookups, shares and the file explorer are checked through the intents
 * the activity starts. The cover on screen is identified by the path its bitmap was created from.
 * An HTTP picture load is confirmed by the log of a StandIn started from the TMDb stubs.
 */
package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** J10 details, J13 new picture, J15 cover view: reached with the list and position the lists set. */
public class DetailsTest extends LibraryTest {

  /**
   * Returns a text view of the details as a plain string, so several fields can be joined and
   * compared in one assertion.
   */
  private static String text(MovieDetailsActivity d, int id) {
    return ((TextView) d.findViewById(id)).getText().toString();
  }

  /** A finger moving from fromX to toX (a tap when they are equal). */
  private static void swipe(View v, float fromX, float toX) {
    // All three events share the down time t and are 20 ms apart, so the move has a speed; y stays
    // at 100 and only x changes.
    long t = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
    // Idling runs what the gesture handler posted, such as switching movies or starting another
    // activity.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Returns the file path that the shown bitmap was decoded from, which identifies the cover on
   * screen; the ImageView must hold a BitmapDrawable.
   */
  private String coverShown(MovieDetailsActivity d) {
    ImageView image = d.findViewById(R.id.imageView);
    return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath();
  }

  @Test
  public void detailsShowTheMovieFlingAndLookItUp() throws Exception {
    MovieDetailsActivity d = openDetails(1);
    // These are the fields of the movie at position 1, joined with spaces: title, year, rating,
    // age rating, genres and outline.
    assertEquals("Berg Ruf 1999 8.1 FSK 12 Drama Ein Ruf aus den Bergen.",
        String.join(" ", text(d, R.id.text_movie_title), text(d, R.id.text_movie_year), text(d, R.id.text_movie_rating),
            text(d, R.id.text_movie_mpa), text(d, R.id.text_movie_genres), text(d, R.id.text_movie_outline)));
    assertEquals("File:      700 MB  95 min\nVideo:  1920*1080\nAudio:  6  ac3\n", text(d, R.id.text_video));
    assertEquals("NAS 1 Filme/Berg Ruf/ Berg Ruf",
        String.join(" ", text(d, R.id.text_nas), text(d, R.id.text_movie_fullpath), text(d, R.id.text_movie_ordner)));
    assertEquals(cover(berg).getPath(), coverShown(d));

    View screen = d.findViewById(R.id.movieScrollView);
    // A leftward swipe (250 to 50) moves to the next movie, Comet Tales. The two rightward swipes
    // then go back through Berg Ruf to Alpha Run.
    swipe(screen, 250, 50);
    assertEquals("Comet Tales", text(d, R.id.text_movie_title));
    swipe(screen, 50, 250);
    swipe(screen, 50, 250);
    assertEquals("Alpha Run", text(d, R.id.text_movie_title));
    assertEquals(cover(alpha).getPath(), coverShown(d));

    List<String> lookups = new ArrayList<>();
    // Only touchable Buttons whose label is a substring of "TMDb IMDb Google" are clicked. A true
    // return means a listener handled the click, and opened(d) records what it started.
    for (View v : d.findViewById(R.id.card_view).getTouchables()) {
      if (v instanceof Button && "TMDb IMDb Google".contains(((Button) v).getText()) && v.performClick()) {
        lookups.add(((Button) v).getText() + " " + opened(d));
      }
    }
    // The overflow items open the same three addresses, plus a trailer search.
    for (int id : new int[] {R.id.open_at_tmdb2, R.id.open_at_imdb2, R.id.open_at_google2, R.id.open_at_youtube2}) {
      shadowOf(d).clickMenuItem(id);
      lookups.add(opened(d));
    }
    // The expected addresses hold the title and year of Alpha Run, the movie now shown, unencoded.
    String tmdb = "http://www.themoviedb.org/search?query=Alpha Run y:2001";
    String imdb = "http://www.imdb.com/title/tt02001";
    String google = "http://www.google.com/search?q=movie Alpha Run 2001";
    assertEquals(Arrays.asList("TMDb " + tmdb, "IMDb " + imdb, "Google " + google, tmdb, imdb, google,
        "https://www.youtube.com/results?search_query=trailer Alpha Run 2001"), lookups);

    // Share item 0 sends the file URL, built from NAS plus the movie's folder and file name.
    String smbUrl = NAS + "Filme/Alpha Run/AlphaRun.mkv";
    Intent url = share(d, 0);
    assertEquals("video/* " + smbUrl, url.getType() + " " + url.getStringExtra(Intent.EXTRA_TEXT));
    // Item 1 starts no chooser; it copies the movie's folder path to the clipboard.
    share(d, 1);
    ClipboardManager clipboard = d.getSystemService(ClipboardManager.class);
    assertEquals("Filme/Alpha Run/", clipboard.getPrimaryClip().getItemAt(0).getText());
    Intent picture = share(d, 2);
    assertEquals("image/jpeg", picture.getType());
    // Item 2 shares a JPEG that was written to a file, and that file must not be empty.
    assertTrue(new File(((Uri) picture.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    Intent description = share(d, 3);
    assertEquals(smbUrl + "\n\nEin Lauf gegen die Zeit.", description.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals(Uri.fromFile(cover(alpha)), description.getParcelableExtra(Intent.EXTRA_STREAM));

    // The file explorer is started directly, with no chooser, and gets the movie's folder on the
    // NAS as its data.
    shadowOf(d).clickMenuItem(R.id.es_file_explorer);
    Intent es = shadowOf(d).getNextStartedActivity();
    assertEquals("com.estrongs.android.pop.pro " + NAS + "Filme/Alpha Run/",
        es.getComponent().getPackageName() + " " + es.getDataString());
  }

  /** Shares the movie as the item of the "Share as" dialog and returns the intent offered to the chooser. */
  private static Intent share(MovieDetailsActivity d, int item) {
    // The share item opens a list dialog; clicking an entry runs that share once the looper is
    // idled.
    shadowOf(d).clickMenuItem(R.id.teilen);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    shadowOf(Looper.getMainLooper()).idle();
    Intent chooser = shadowOf(d).getNextStartedActivity();
    // Returns null when the entry started nothing, as with the clipboard copy; otherwise returns
    // the intent wrapped in the chooser.
    return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  @Test
  public void newPictureFromFileAndHttpReplacesTheCover() throws Exception {
    MovieDetailsActivity d = openDetails(1);
    File cover = cover(berg);
    // The old bytes let each later step check whether the cover file was overwritten.
    byte[] old = Files.readAllBytes(cover.toPath());
    // A mistyped path only tells so; the cover stays.
    newPicture(d, "/nowhere/cover.jpg");
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error get /nowhere/cover.jpg e:java.io.FileNotFoundException"));
    assertArrayEquals(old, Files.readAllBytes(cover.toPath()));
    // A readable file that holds no picture is refused as well, and the cover is kept.
    newPicture(d, new File("stubs/tmdb/data.json").getAbsolutePath()); // no picture
    assertArrayEquals(old, Files.readAllBytes(cover.toPath()));

    newPicture(d, new File("stubs/tmdb/images/harbour_lights_return.jpg").getAbsolutePath());
    byte[] fromFile = Files.readAllBytes(cover.toPath());
    assertFalse(Arrays.equals(old, fromFile));

    // Serves pictures over HTTP on LAN_IP port 8089, taking its key and data file as arguments.
    StandIn tmdb = startStandIn("-cp", runtimeClassPath(), "stubs/tmdb/TmdbStandIn.java", "--host", LAN_IP,
        "--port", "8089", "--key", "k", "--data", "stubs/tmdb/data.json");
    newPicture(d, "http://" + LAN_IP + ":8089/quiet_orbit.jpg");
    // The StandIn's log confirms that the app fetched the picture over HTTP and got status 200.
    assertTrue(tmdb.logged("GET /quiet_orbit.jpg -> 200"));
    assertFalse(Arrays.equals(fromFile, Files.readAllBytes(cover.toPath())));
    // The cover is overwritten in place, so the shown path stays the same while the bytes change.
    assertEquals(cover.getPath(), coverShown(d));

    // A picture store never chosen: the default the settings show (sdcard0).
    prefs().edit().remove(MyPreferenceActivity.PREFERENCE_MEM).commit();
    newPicture(d, new File("stubs/tmdb/images/harbour_lights_return.jpg").getAbsolutePath());
    assertEquals(new File(app.getExternalFilesDir(MyPreferenceActivity.EXTERNAL_FILES_DIR), cover.getName()).getPath(), coverShown(d));
  }

  /** Loads a new picture from the address and waits until the screen has shown the cover again. */
  private void newPicture(MovieDetailsActivity d, String address) throws Exception {
    ImageView image = d.findViewById(R.id.imageView);
    // The wait below ends only when the ImageView holds a different drawable object from this one.
    Object shown = image.getDrawable();
    shadowOf(d).clickMenuItem(R.id.movie_picture_new);
    ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(address);
    press(AlertDialog.BUTTON_POSITIVE);
    waitFor(() -> image.getDrawable() != shown);
  }

  @Test
  public void coverViewFlingsAndTapsBackToTheDetails() throws Exception {
    MovieDetailsActivity d = openDetails(0);
    // A tap (equal from and to x) closes the details and starts the cover-only screen.
    swipe(d.findViewById(R.id.movieScrollView), 100, 100);
    assertTrue(d.isFinishing());
    Intent cover = shadowOf(d).getNextStartedActivity();
    // The started intent is handed to a new NurBildActivity, so it shows the same movie list from
    // the same position.
    NurBildActivity nurBild = Robolectric.buildActivity(NurBildActivity.class, cover).setup().get();
    assertEquals("Alpha Run", nurBild.getSupportActionBar().getTitle());
    View picture = nurBild.findViewById(R.id.imageViewNurBild);
    swipe(picture, 250, 50);
    assertEquals("Berg Ruf", nurBild.getSupportActionBar().getTitle());
    swipe(picture, 50, 250);
    swipe(picture, 50, 250); // stays on the first movie
    assertEquals("Alpha Run", nurBild.getSupportActionBar().getTitle());
    // A tap on the picture closes the cover view and opens the details again.
    swipe(picture, 100, 100);
    assertTrue(nurBild.isFinishing());
    assertEquals("MovieDetailsActivity", opened(nurBild));
  }
}
