package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.jupnp.model.meta.RemoteDevice;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import de.lorbelio.nfobrowser.util.GlobalMovie;

/** J19/J20 with target UPnP: play a library movie on the renderer, control it, play it locally; "Use UPnP" off. */
public class UpnpPlayTest extends UpnpBase {

  @Test
  public void playOnRendererControlItAndPlayLocally() throws Exception {
    settings(true);
    movieInLibrary();
    StandIn tv = upnpStandIn("8200");
    deliverUpnpBinding();
    Robolectric.buildActivity(MainActivity.class).setup();
    waitFor(() -> binder.getRegistry().getRemoteDevices().size() == 2);
    // The references the UPnP settings screens store: server with root folder, renderer.
    for (RemoteDevice device : binder.getRegistry().getRemoteDevices()) {
      // Each reference is the device's UDN identifier, a slash and the id of its first service; a
      // MediaServer's goes to the server key, any other device's to the TV key.
      prefs().edit().putString("MediaServer".equals(device.getType().getType())
          ? MyPreferenceActivity.PREFERENCE_UPNP_SERVICE_REFERENCE : MyPreferenceActivity.PREFERENCE_UPNP_TV_SERVICE_REFERENCE,
          device.getIdentity().getUdn().getIdentifierString() + "/" + device.getServices()[0].getServiceId()).commit();
    }
    // "0" is the root container id of a UPnP ContentDirectory.
    prefs().edit().putString(MyPreferenceActivity.PREFERENCE_UPNP_ROOT_CONTAINER_ID, "0").commit();
    // The library's fullpath and file name under the server's port 8200, with spaces as %20 and
    // parentheses left as they are.
    String url = "http://" + LAN_IP + ":8200/Der%20Leuchtturm%20(2004)/Der%20Leuchtturm.mkv";

    Activity details = Robolectric.buildActivity(MovieDetailsActivity.class).setup().get();
    details.findViewById(R.id.buttonPlayTv).performClick();
    // Both calls must show up: the URI set on the renderer and the start at normal speed.
    waitFor(() -> tv.logged("AVTransport SetAVTransportURI " + url) && tv.logged("AVTransport Play speed 1"));

    shadowOf(details).clickMenuItem(R.id.action_steuerung);
    Intent control = shadowOf(app).getNextStartedActivity();
    BoxeeSteuerungActivity steuerung = Robolectric.buildActivity(BoxeeSteuerungActivity.class, control).setup().get();
    TextView time = steuerung.findViewById(R.id.text_movie_time);
    // The renderer reports 01:52:00 as the movie's length, shown after the slash.
    waitFor(() -> time.getText().toString().endsWith(" / 01:52:00"));
    // Pressing Pause twice pauses and then plays. Right from speed 1 goes to 5, Left steps back to
    // 1 and then to -5, and OK returns to 1.
    step(tv, steuerung, "Pause", "Pause");
    step(tv, steuerung, "Pause", "Play speed 1");
    step(tv, steuerung, "Right", "Play speed 5");
    step(tv, steuerung, "Left", "Play speed 1");
    step(tv, steuerung, "Left", "Play speed -5");
    step(tv, steuerung, "OK", "Play speed 1");
    SeekBar seekBar = steuerung.findViewById(R.id.seekBar);
    // A progress of 50 stands for half of 01:52:00, so the seek sent is REL_TIME 00:56:00.
    // setProgress fires no touch callback, so onStopTrackingTouch is called by hand.
    seekBar.setProgress(50);
    int before = tv.log.size();
    steuerung.onStopTrackingTouch(seekBar);
    waitFor(() -> loggedSince(tv, before, "Seek REL_TIME 00:56:00"));
    // Only the prefix 00:56:0 is checked, which leaves room for up to 9 seconds played since the
    // seek.
    step(tv, steuerung, "Status", "GetPositionInfo -> " + url + " 00:56:0");
    waitFor(() -> time.getText().toString().startsWith("00:56:0"));
    step(tv, steuerung, "Back", "Stop");

    // Local play: the server's http URL of the file goes to a video player.
    click(details, "Play");
    // With UPnP on, local play starts an ACTION_VIEW intent whose data is the server's http URL of
    // the file.
    Intent[] view = new Intent[1];
    waitFor(() -> (view[0] = shadowOf(app).getNextStartedActivity()) != null);
    assertEquals(Intent.ACTION_VIEW, view[0].getAction());
    assertEquals(url, view[0].getDataString());

    // A movie whose folder on the server holds no video: neither sharing it nor playing it on
    // the renderer may hand on the URL of the movie looked up before.
    movieInLibrary("Hafenwache", "Hafenwache/", "Folge 1.mkv");
    // The next details screen is built for position 1 with the cached list cleared; the test
    // relies on that being the movie just inserted.
    GlobalMovie.setAktuelleMoviesList(null);
    GlobalMovie.setAktuellePosition(1);
    Activity second = Robolectric.buildActivity(MovieDetailsActivity.class).setup().get();
    shadowOf(second).clickMenuItem(R.id.teilen);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Url"
    // The latch lets the test wait on AsyncTask's serial executor, which runs its tasks one at a
    // time in the order queued.
    CountDownLatch lookedUp = new CountDownLatch(1);
    AsyncTask.SERIAL_EXECUTOR.execute(lookedUp::countDown); // runs once the share's lookup is done
    waitFor(() -> lookedUp.getCount() == 0);
    // No started activity means no URL was shared.
    assertNull(shadowOf(app).getNextStartedActivity());
    int from = tv.log.size();
    second.findViewById(R.id.buttonPlayTv).performClick();
    waitFor(() -> loggedSince(tv, from, "SetAVTransportURI"));
    // A SetAVTransportURI was sent for the second movie, but it must not carry the first movie's
    // URL.
    assertFalse(loggedSince(tv, from, "SetAVTransportURI " + url));
  }

  @Test
  public void controlWithUpnpOffShowsTheAppsMessage() throws Exception {
    // UPnP is off, yet a renderer reference is stored, so the Control screen tries that reference
    // and ends in the app's not-found toast.
    settings(false);
    prefs().edit().putString(MyPreferenceActivity.PREFERENCE_UPNP_TV_SERVICE_REFERENCE,
        "0b6c5d9a-17f4-3c2e-9a41-5e0c7d2b8f11/urn:upnp-org:serviceId:AVTransport").commit();
    Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    open(main, "Control");
    // The toast comes after an asynchronous lookup, hence the wait.
    waitFor(() -> "UPnP Renderer / TV not found. Please try again!".equals(ShadowToast.getTextOfLatestToast()));
  }

  /** Presses the button and waits until the renderer logs the call. */
  private static void step(StandIn tv, Activity activity, String button, String call) throws Exception {
    // The log size is taken before the click, so only lines the click causes can end the wait;
    // "Play speed 1", logged several times, would match at once otherwise.
    int before = tv.log.size();
    click(activity, button);
    waitFor(() -> loggedSince(tv, before, call));
  }

  /**
   * Matches "AVTransport " + call as a substring in lines from index from on, so "Play speed 1"
   * would also match a later "Play speed 10". tv.log is locked while it is read, so no append
   * changes it during subList and the stream.
   */
  private static boolean loggedSince(StandIn tv, int from, String call) {
    synchronized (tv.log) {
      return tv.log.subList(from, tv.log.size()).stream().anyMatch(l -> l.contains("AVTransport " + call));
    }
  }
}
