package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J3 choosing the NAS folder on the wlan0 subnet, J18 the SMB file browser with "Play on". */
public class NasBrowseTest extends NasTestBase {

  @Test
  public void scanForNasFindsHostAndStoresChosenFolder() throws Exception {
    choose("Scan for NAS 1", "video/", "Kalte Spur/");
    // Choosing "video/" then "Kalte Spur/" stores the full URL, the host and the path below the
    // host, "video/Kalte Spur/".
    assertEquals(VIDEO + "Kalte Spur/", prefs().getString("preference_nas", null));
    assertEquals(LAN_IP, prefs().getString("preference_nas_ip", null));
    assertEquals("video/Kalte Spur/", prefs().getString("preference_nas_rootfolder", null));
    // The NAS 3 entry stores under the keys ending in 2.
    choose("Scan for NAS 3", "video/");
    assertEquals(VIDEO, prefs().getString("preference_nas2", null));
    assertEquals(LAN_IP, prefs().getString("preference_nas_ip2", null));
    assertEquals("video/", prefs().getString("preference_nas_rootfolder2", null));
  }

  @Test
  public void fileBrowserGoesIntoAndUpAndPlaysOnAndroidAndTv() throws Exception {
    StandIn kodi = startStandIn("-cp", runtimeClassPath(), "stubs/kodi/MediaCenterStandIn.java", "--host", LAN_IP,
        "--kodi-port", "9090", "--boxee-port", "9090", "--http-port", "8800");
    // No share configured yet: the browser opens the settings, and Back leaves it.
    Activity noShare = Robolectric.buildActivity(FileBrowseActivity.class).setup().get();
    noShare.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertTrue(noShare.isFinishing());
    setNas(VIDEO, null, null, false);
    prefs().edit().putString(MyPreferenceActivity.PREFERENCE_XBMC_HOST, LAN_IP)
        .putString(MyPreferenceActivity.PREFERENCE_TV_TARGET, "X").commit();
    Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    click(main, "Files");
    Activity browser = Robolectric.buildActivity(FileBrowseActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    ListView list = browser.findViewById(R.id.filesListView);
    clickRow(list, "Kalte Spur/");
    // Tapping a file leaves the shown path at its folder.
    clickRow(list, "Kalte Spur.m4v");
    assertEquals(VIDEO + "Kalte Spur/", ((TextView) browser.findViewById(R.id.textPath)).getText().toString());
    // Back goes up one level to the share root, where the Fuchsjagd folder is listed.
    browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    clickRow(list, "Fuchsjagd/");
    clickRow(list, "Fuchsjagd CD2.mp4");
    // Dialog item 1 plays on the device: a VIEW intent with the file's SMB URL.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    Intent play = shadowOf(browser).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, play.getAction());
    assertEquals(VIDEO + "Fuchsjagd/Fuchsjagd CD2.mp4", play.getData().toString());
    clickRow(list, "Fuchsjagd CD1.mp4");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    waitFor(() -> kodi.logged("Player.Open"));
    assertTrue(kodi.logged("Fuchsjagd CD1.mp4"));
  }

  /** Taps the settings entry, picks the found host, then the folders, then OK. */
  private void choose(String setting, String... folders) throws Exception {
    PreferenceActivity settings = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
    tapSetting(settings, setting);
    ScanSmbActivity scan = Robolectric.buildActivity(ScanSmbActivity.class,
        shadowOf(settings).getNextStartedActivity()).setup().get();
    ListView list = scan.findViewById(R.id.filesListView);
    clickRow(list, LAN_IP);
    for (String folder : folders) {
      clickRow(list, folder);
    }
    click(scan, "OK");
    assertTrue(scan.isFinishing());
  }

  /** Waits for the row with this text, clicks it. */
  private static void clickRow(ListView list, String row) throws Exception {
    // -1 means not found yet; an array lets the lambda store the index, and the loop keeps the
    // last matching row.
    int[] at = {-1};
    waitFor(() -> {
      for (int i = 0; i < list.getAdapter().getCount(); i++) {
        // Rows are compared with equals against a String, so the adapter's items are the row texts
        // themselves.
        if (row.equals(list.getAdapter().getItem(i))) {
          at[0] = i;
        }
      }
      return at[0] >= 0;
    });
    list.performItemClick(null, at[0], at[0]);
  }
}
