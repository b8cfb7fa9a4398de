/*
 * Drives the settings screen one entry at a time: it taps each entry by its title through
 * tapSetting, types into text entries and picks items in choice dialogs. For each entry it checks
 * both the summary shown and the value written to the shared preferences. Everything runs in one
 * test on one activity because some steps depend on earlier ones. The anonymous switch enables and
 * disables user and password, and changing the cover memory deletes the cover created at the
 * start. The theme change finishes the screen, and the test goes on with the restarted one.
 */
package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** J2: the settings screen built in code shows and stores each value. */
public class SettingsTest extends LibraryTest {

  /**
   * type and choose both work on this activity, so it must be built before either is called.
   */
  private MyPreferenceActivity settings;

  @Test
  public void entriesShowAndStoreTheirValues() throws Exception {
    // Theme 0 and a NAS path are stored before the activity is built, so the screen starts dark
    // and the first NAS entry shows that path.
    prefs().edit().putInt(MyPreferenceActivity.INT_THEME, 0).putString(MyPreferenceActivity.PREFERENCE_NAS, NAS).commit();
    settings = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
    // This cover lies in the current picture memory; switching the memory to "internal" later must
    // delete it.
    File oldCover = new File(MyPreferenceActivity.getMemForPics(app), "Filme.Alt.jpg");
    assertTrue(oldCover.createNewFile());

    // Only slot 0 has a stored path, so the other slots show the prompt. Each tap starts
    // ScanSmbActivity with the slot number 0, 1 or 2 in NAS_NR.
    for (int nr = 0; nr < 3; nr++) {
      Preference nas = tapSetting(settings, "Scan for NAS " + (nr + 1));
      assertEquals(nr == 0 ? NAS : "Please Scan for Your NAS/Network Storage with Video Files", nas.getSummary());
      Intent scan = shadowOf(settings).getNextStartedActivity();
      assertEquals(ScanSmbActivity.class.getName(), scan.getComponent().getClassName());
      assertEquals(nr, scan.getIntExtra(MyPreferenceActivity.NAS_NR, -1));
    }

    // Anonymous (the default) disables user and password; unchecking it lets the user type them.
    Preference user = settings.findPreference(MyPreferenceActivity.PREFERENCE_NAS_USER);
    Preference password = settings.findPreference(MyPreferenceActivity.PREFERENCE_NAS_KENNWORT);
    assertFalse(user.isEnabled() || password.isEnabled());
    tapSetting(settings, settings.getString(R.string.prefs_choose_anonym_titel));
    assertTrue(user.isEnabled() && password.isEnabled());
    // Unchecking anonymous stores false under "preference_anonym_nas"; the default read here is
    // true.
    assertFalse(prefs().getBoolean("preference_anonym_nas", true));
    type(settings.getString(R.string.prefs_nas_user), "nfo");
    type(settings.getString(R.string.prefs_nas_kennwort), "nfo-pass");
    // The password summary is masked, but the stored value is the plain text.
    assertEquals("nfo / ********", user.getSummary() + " / " + password.getSummary());
    assertEquals("nfo / nfo-pass", prefs().getString(MyPreferenceActivity.PREFERENCE_NAS_USER, null) + " / "
        + prefs().getString(MyPreferenceActivity.PREFERENCE_NAS_KENNWORT, null));
    tapSetting(settings, settings.getString(R.string.prefs_choose_anonym_titel));
    assertFalse(user.isEnabled() || password.isEnabled());

    // Item 1 of the TV device list is XBMC/Kodi, which isXbmcTvTarget then reports as the target.
    assertEquals("XBMC/Kodi", choose("TV Connected Device", 1).getSummary());
    assertTrue(MyPreferenceActivity.isXbmcTvTarget(settings));

    // Text entries store what is typed; the scan entries open their screens.
    type("Kodi host Address", LAN_IP);
    type(settings.getString(R.string.prefs_boxee_share), NAS);
    assertEquals(LAN_IP + " " + NAS, prefs().getString(MyPreferenceActivity.PREFERENCE_XBMC_HOST, null) + " "
        + prefs().getString("preference_boxee_sharenas", null));
    // After each tap, opened(settings) names the screen that was started, including its package
    // part below de.lorbelio.nfobrowser, such as "upnp.ScanUpnpServerActivity".
    List<String> screens = new ArrayList<>();
    for (String title : new String[] {"Scan for UPnP/DLNA Server", "Scan for UPnP Renderer / TV", "Scan for Boxee Box",
        settings.getString(R.string.prefs_boxee_pairing_dialog)}) {
      tapSetting(settings, title);
      screens.add(opened(settings));
    }
    assertEquals("[upnp.ScanUpnpServerActivity, upnp.ScanUpnpRendererActivity, ScanBoxeeActivity, BoxeePairingActivity]",
        screens.toString());
    // A single tap leaves the actor thumb scan turned off.
    tapSetting(settings, "Scan Thumb Picturs for Actors");
    assertFalse(MyPreferenceActivity.scanActorThumbs(app));

    // A new picture memory drops the covers of the old one.
    assertEquals("internal", choose("Store for Cover Pics", 0).getSummary());
    assertEquals(app.getFilesDir(), MyPreferenceActivity.getMemForPics(app));
    assertFalse(oldCover.exists());
    assertEquals("Changing the picture folder needs to ReScan the Movies!", ShadowToast.getTextOfLatestToast());

    // The light theme restarts the screen with it.
    Preference theme = tapSetting(settings, "Choose Theme");
    // The stored theme 0 shows as "Dark". Picking item 1 stores 1, finishes this screen and starts
    // a new one through an intent.
    assertEquals("Dark", theme.getSummary());
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    // idle runs the work posted by the dialog click before the summary is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Light", theme.getSummary());
    assertEquals(1, MyPreferenceActivity.getTheme(app));
    assertTrue(settings.isFinishing());
    Intent restart = shadowOf(settings).getNextStartedActivity();
    // The restarted screen is built from that intent, and Robolectric reports that it uses
    // Theme_MyLight.
    MyPreferenceActivity light = Robolectric.buildActivity(MyPreferenceActivity.class, restart).setup().get();
    assertEquals(R.style.Theme_MyLight, (int) shadowOf(light).callGetThemeResId());

    // One Back press (key-down, key-up) opens the main screen once.
    light.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    light.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertEquals(MainActivity.class.getName(), shadowOf(light).getNextStartedActivity().getComponent().getClassName());
    assertNull(shadowOf(light).getNextStartedActivity());
  }

  /**
   * Opens a text entry by its title, sets its edit field and confirms with the positive button,
   * which stores the text.
   */
  private void type(String title, String text) {
    ((EditTextPreference) tapSetting(settings, title)).getEditText().setText(text);
    press(AlertDialog.BUTTON_POSITIVE);
  }

  /**
   * Opens a list entry's dialog, clicks the item at the given index and runs the main looper, so
   * the choice is applied before the caller reads the summary.
   */
  private Preference choose(String title, int item) {
    Preference p = tapSetting(settings, title);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    shadowOf(Looper.getMainLooper()).idle();
    return p;
  }
}
