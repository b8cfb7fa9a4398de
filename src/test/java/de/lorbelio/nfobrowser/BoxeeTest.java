/*
 * Drives the media-center test screen and the pairing screen against the StandIn process from
 * mediaCenter(), then runs the two settings scans, which must find it on LAN_IP. Each step clicks
 * a button and waits for an asynchronous answer in a text view or in the StandIn's log before it
 * asserts. The order matters: the pair code can be read only after Start has made the box log it.
 */
package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J21 the Boxee test screen, pairing, and finding Kodi and Boxee on the wlan0 subnet. */
public class BoxeeTest extends MediaCenterTest {

  @Test
  public void testScreenAndPairing() throws Exception {
    StandIn box = mediaCenter();
    target("B");
    // The device id is stored before the main screen opens, so the pairing log lines below name
    // "nfo-tablet".
    prefs().edit().putString("preference_boxee_deviceid", "nfo-tablet").commit();
    Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    click(main, "Boxee");
    Activity test = open(shadowOf(main).getNextStartedActivity());
    TextView message = test.findViewById(R.id.text_message);
    // Each pair holds a button label and a fragment that its answer must contain. Quit is last, so
    // the box is asked to quit only after every other check.
    String[][] answers = {{"Ping", "pong"}, {"YouTube", "\"result\":\"OK\""},
        {"Video", "\"label\":\"https://www.youtube.com/watch?v=8UjcqCx1Bvg\""}, {"Time", "\"playing\":true"},
        {"Status", "\"playerid\":1"}, {"Quit", "\"result\":\"OK\""}};
    for (String[] a : answers) {
      // Clearing the text first makes length() > 0 mean the answer to this click, not to the
      // previous one.
      message.setText("");
      click(test, a[0]);
      waitFor(() -> message.length() > 0);
      assertTrue(a[0] + ": " + message.getText(), message.getText().toString().contains(a[1]));
    }
    assertTrue(box.logged("quit requested"));

    PreferenceActivity settings = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
    tapSetting(settings, "Pair with Boxee");
    Activity pairing = open(shadowOf(settings).getNextStartedActivity());
    TextView text = pairing.findViewById(R.id.text_message);
    click(pairing, "Start");
    waitFor(() -> box.logged("pair code for device nfo-tablet"));
    String code;  // the code the box shows
    // The StandIn's log is written from another thread, so it is read under its lock. The code is
    // what follows ": " on the first "pair code" line.
    synchronized (box.log) {
      code = box.log.stream().filter(l -> l.startsWith("pair code")).findFirst().get().replaceAll(".*: ", "");
    }
    // Keeping the dialog that existed before Commit lets the wait tell the new code-entry dialog
    // apart by identity.
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    click(pairing, "Commit");
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(dialog).getView()).setText(code);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(() -> box.logged("device nfo-tablet paired"));
    text.setText("");
    click(pairing, "Ping");
    waitFor(() -> text.length() > 0);
    // Once the device is paired, Ping answers with the pairing result appended.
    assertEquals("pong - Pairing OK", text.getText().toString());
  }

  @Test
  public void scanFindsKodiAndBoxee() throws Exception {
    // box is used only for its log, which counts the probes of both scans.
    StandIn box = mediaCenter();
    PreferenceActivity settings = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
    String[][] scans = {{"Scan for XBMC", "preference_xbmc_host", "preference_xbmc_port"},
        {"Scan for Boxee Box", "preference_boxee_host", "preference_boxee_port"}};
    for (int i = 0; i < scans.length; i++) {
      tapSetting(settings, scans[i][0]);
      Activity scan = open(shadowOf(settings).getNextStartedActivity());
      // Both scans write to one log, so the expected total grows: one probe after the first scan,
      // two after the second.
      int probes = i + 1;
      // a scan's probe of the stand-in: connected and closed without a request
      waitFor(() -> count(box, "(a port scan)") == probes);
      ListView list = scan.findViewById(R.id.filesListView);
      waitFor(() -> list.getAdapter().getCount() == 1);
      // Picking the only host found stores its address and port 9090 and closes the scan screen.
      list.performItemClick(null, 0, 0);
      assertTrue(scan.isFinishing());
      assertEquals(LAN_IP, prefs().getString(scans[i][1], null));
      assertEquals("9090", prefs().getString(scans[i][2], null));
    }
  }
}
