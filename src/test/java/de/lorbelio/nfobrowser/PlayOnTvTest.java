package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import de.lorbelio.nfobrowser.sql.FilmDatei;
import de.lorbelio.nfobrowser.sql.Movie;
import de.lorbelio.nfobrowser.util.GlobalMovie;

/** J19 play a movie on Kodi/Boxee or locally, J22 send a shared link, and no host reachable. */
public class PlayOnTvTest extends MediaCenterTest {

  @Test
  public void detailsPlayOnTvAndLocally() throws Exception {
    StandIn box = mediaCenter();
    prefs().edit().putString("preference_nas", "smb://" + LAN_IP + "/video/").commit();
    GlobalMovie.initDBs(app);
    Movie movie = new Movie();
    movie.title = "Der Leuchtturm";
    movie.fullpath = "Der Leuchtturm (2004)/";
    // The returned id becomes the file row's fk, which links the file to the movie.
    movie.id = GlobalMovie.getMovieDb().insertMovie(movie);
    FilmDatei file = new FilmDatei();
    file.fk = movie.id;
    file.filmDatei = "Der Leuchtturm.mkv";
    GlobalMovie.getFilmDateiDb().insertFilmDatei(file);
    // The expected URL is the NAS preference, then the fullpath, then the file name.
    String url = "smb://" + LAN_IP + "/video/Der Leuchtturm (2004)/Der Leuchtturm.mkv";
    Activity details = null;
    for (String target : new String[] {"X", "B"}) {
      target(target);
      // Clears the previous round's toast, so waitForToast matches only this round's answer.
      ShadowToast.reset();
      details = open(new Intent(app, MovieDetailsActivity.class));  // as a tap in a list does
      details.findViewById(R.id.buttonPlayTv).performClick();
      waitForToast("\"result\":\"OK\"");
      // The two targets format requests differently: X puts a space after the colon, B does not.
      assertTrue(box.logged(target.equals("X") ? "\"method\": \"Player.Open\"" : "\"method\":\"XBMC.Play\""));
    }
    assertTrue(box.logged("playing " + url));
    click(details, "Play");
    Intent local = shadowOf(details).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, local.getAction());
    assertEquals(url, local.getDataString());
    assertEquals("video/*", local.getType());
    // Two TV plays and one local play give three history rows.
    assertEquals(3, GlobalMovie.getMovieHistoryDb().getAllMovieHistory().size());
    assertEquals("Der Leuchtturm", GlobalMovie.getMovieHistoryDb().getAllMovieHistory().get(0).title);
  }

  @Test
  public void sharedLinksReachTheTv() throws Exception {
    StandIn box = mediaCenter();
    target("X");
    send(new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "Schau dir das an: https://youtu.be/dQw4w9WgXcQ?si=Ab12"));
    // The short YouTube link becomes a plugin URL with just the video id.
    assertTrue(box.logged("playing plugin://plugin.video.youtube/?action=play_video&videoid=dQw4w9WgXcQ"));
    assertFalse(box.logged("si=Ab12"));
    send(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vimeo.com/76979871")));
    assertTrue(box.logged("playing plugin://plugin.video.vimeo/?action=play_video&videoid=76979871"));
    target("B");
    // For target B the mobile watch URL becomes the www watch URL with only the v parameter.
    send(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.youtube.com/watch?v=8UjcqCx1Bvg&t=5")));
    assertTrue(box.logged("playing https://www.youtube.com/watch?v=8UjcqCx1Bvg"));
    assertFalse(box.logged("t=5"));
    // A UPnP renderer can't take a link: the screen only says so and closes.
    target("U");
    // The log size before the intent must not change, proving no request went out.
    int requests = box.log.size();
    assertTrue(Robolectric.buildActivity(EingangActivity.class, new Intent(Intent.ACTION_VIEW,
        Uri.parse("http://www.vimeo.com/1"))).create().get().isFinishing());
    assertEquals("SendTo Only supported by XBMC/Boxee.", ShadowToast.getTextOfLatestToast());
    assertEquals(requests, box.log.size());
  }

  /** EingangActivity gets the intent, closes at once, and its thread toasts the TV's answer. */
  private void send(Intent intent) throws Exception {
    ShadowToast.reset();
    // create() is enough, since the screen finishes in onCreate.
    assertTrue(Robolectric.buildActivity(EingangActivity.class, intent).create().get().isFinishing());
    waitForToast("\"result\":\"OK\"");
  }

  @Test
  public void noKodiListeningGivesTheAppsMessage() throws Exception {
    target("X");
    prefs().edit().putString("preference_xbmc_port", "9091").commit();  // nothing listens there
    Robolectric.buildActivity(EingangActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vimeo.com/1")))
        .create();
    waitForToast("java.lang.NullPointerException");  // callMethod gives null after three failed tries
  }
}
