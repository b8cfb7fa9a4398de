package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J20 the remote control screen and J27 the main menu's shutdown, on Kodi and on Boxee. */
public class RemoteControlTest extends MediaCenterTest {

  @Test
  public void remoteControlsKodiAndBoxee() throws Exception {
    StandIn box = mediaCenter();
    Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (String target : new String[] {"X", "B"}) {
      target(target);
      // X requests have a space after the colon and B requests do not, so log lines are matched
      // with the target's prefix.
      String method = target.equals("X") ? "\"method\": \"" : "\"method\":\"";
      Robolectric.buildActivity(EingangActivity.class,
          new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + LAN_IP + "/film-" + target + ".mkv"))).create();
      waitFor(() -> box.logged("playing http://" + LAN_IP + "/film-" + target + ".mkv"));
      shadowOf(main).clickMenuItem(R.id.menu_steuerung);
      BoxeeSteuerungActivity remote = (BoxeeSteuerungActivity) open(shadowOf(main).getNextStartedActivity());
      TextView time = remote.findViewById(R.id.text_movie_time);
      TextView title = remote.findViewById(R.id.text_movie_titel);
      // The title is shown with a leading space, filled by the status the screen requests on
      // opening.
      waitFor(() -> title.getText().toString().equals(" film-" + target + ".mkv"));  // status on opening
      String[] buttons = {"Pause", "Up", "Left", "OK", "Right", "Down", "Back", "Home"};
      // Buttons and methods pair by index; only the pause method differs between targets.
      String[] methods = {target.equals("X") ? "Player.PlayPause" : "VideoPlayer.PlayPause", "Input.Up",
          "Input.Left", "Input.Select", "Input.Right", "Input.Down", "Input.Back", "Input.Home"};
      for (int i = 0; i < buttons.length; i++) {
        // An empty time makes the wait below end only on the refresh this click causes.
        time.setText("");
        click(remote, buttons[i]);
        waitFor(() -> time.length() > 0);  // the running time after the command
        assertTrue(methods[i], box.logged(method + methods[i] + "\""));
      }
      SeekBar bar = remote.findViewById(R.id.seekBar);
      bar.setProgress(50);
      remote.onStopTrackingTouch(bar);
      waitFor(() -> time.getText().toString().startsWith(" 0:45:00"));
      // paused since the Pause button: the position stays at half of the stand-in's 1:30:00
      assertEquals(target.equals("X") ? " 0:45:00 /  1:30:00" : " 0:45:00 /  1:30:00 paused", time.getText().toString());
      assertEquals(50, bar.getProgress());
      ShadowToast.reset();
      click(remote, "Skip");
      // Only target B moves the pointer on Skip; for X the screen toasts "No function".
      if (target.equals("B")) {
        waitFor(() -> box.logged("pointer moved to 800,450"));
      } else {
        assertEquals("No function", ShadowToast.getTextOfLatestToast());
      }
    }
  }

  @Test
  public void shutdownFromTheMainMenu() throws Exception {
    StandIn box = mediaCenter();
    Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    target("X");
    shadowOf(main).clickMenuItem(R.id.menu_shutdown);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(() -> box.logged("SHUTDOWN via http (2 so far)"));
    assertTrue(box.logged("SHUTDOWN via json-rpc (1 so far)"));
    target("B");  // Boxee gets only the HTTP shutdown
    shadowOf(main).clickMenuItem(R.id.menu_shutdown);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The B press adds one http shutdown, taking the total to 3.
    waitFor(() -> box.logged("SHUTDOWN via http (3 so far)"));
  }
}
