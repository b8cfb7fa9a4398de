/*
 * Checks that every entry of the start screen's two drawer lists, its buttons and its options menu
 * opens the expected screen, dialog or link. It also checks that the first-steps dialogs lead to
 * the settings or to a scan. After each click, opened(main) reports what was started, and the
 * reports are compared as one joined list, so their order matters. The first test stores a library
 * first so that no first-steps dialog appears; the second starts without a library, first with no
 * settings and then with only a NAS path.
 */
package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import de.lorbelio.nfobrowser.smb.ReadSmbService;

/** J1: the start screen's drawers, buttons and main menu open their screens; the first-steps dialogs. */
public class StartScreenTest extends LibraryTest {

  @Test
  public void drawersButtonsAndMenuOpenTheirScreens() throws Exception {
    library();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // "nothing" is what opened reports when a click started no screen and showed no dialog.
    assertEquals("nothing", opened(main)); // a library is there: no first-steps dialog
    assertEquals("[GridActivity, RvListActivity, MyListActivity, GenreActivity, ActorsActivity, MovieDetailsActivity,"
        + " MovieHistoryListActivity, BoxeeSteuerungActivity]", clickAll(main, R.id.mainlisteLeft).toString());
    // A dialog is reported as "dialog" plus its title, and a web link as its URL.
    assertEquals("[MainActivity, MainActivity, GridActivity, RvListActivity, MyListActivity, GenreActivity,"
        + " MovieDetailsActivity, MovieHistoryListActivity, ActorsActivity, FileBrowseActivity, BoxeeSteuerungActivity,"
        + " MyPreferenceActivity, dialog Scan the NAS for Movies and nfo files?, UPnPListActivity, https://help.example/,"
        + " dialog " + main.getString(R.string.title_activity_info) + ", https://help.example/changelog]",
        clickAll(main, R.id.navigation_drawer_left_main).toString());

    List<String> buttons = new ArrayList<>();
    // Buttons are gathered from the parent of the left list. getTouchables also returns views that
    // are not buttons, and performClick returns true only when a click listener ran.
    ViewGroup column = (ViewGroup) main.findViewById(R.id.mainlisteLeft).getParent();
    for (View v : column.getTouchables()) {
      if (v instanceof Button && v.performClick()) {
        buttons.add(((Button) v).getText() + "=" + opened(main));
      }
    }
    assertEquals("[Grid=GridActivity, List=RvListActivity, Text=MyListActivity, Genres=GenreActivity,"
        + " Files=FileBrowseActivity, Boxee=BoxeeActivity, Remote=BoxeeSteuerungActivity, Help=HelpActivity]",
        buttons.toString());
    // showHelp is called directly with a null view. The intent it starts builds HelpActivity,
    // whose WebView must load the bundled manual, and that asset must not be empty.
    main.showHelp(null);
    HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    assertEquals("file:///android_asset/manual.html", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
    assertTrue(help.getAssets().open("manual.html").available() > 0);

    List<String> menu = new ArrayList<>();
    // The menu ids are listed in the same order as the expected result below.
    for (int id : new int[] {R.id.menu_steuerung, R.id.menu_statistik, R.id.menu_send, R.id.menu_log, R.id.menu_info,
        R.id.menu_shutdown, R.id.menu_scannas}) {
      shadowOf(main).clickMenuItem(id);
      menu.add(opened(main));
    }
    assertEquals("[BoxeeSteuerungActivity, StatistikActivity, EingangActivity, SendLogActivity, dialog "
        + main.getString(R.string.title_activity_info) + ", dialog " + main.getString(R.string.main_shutdown_title)
        + ", dialog Scan the NAS for Movies and nfo files?]", menu.toString());
    // OK in the scan dialog starts the scan service; Quit then asks before ending it.
    shadowOf(main).clickMenuItem(R.id.menu_scannas);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(ReadSmbService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    // reset clears the recorded dialogs, so the Quit dialog is the one opened reports.
    ShadowAlertDialog.reset();
    shadowOf(main).clickMenuItem(R.id.menu_ende);
    assertEquals("dialog Quit nfo Browser?", opened(main));
    // The settings item opens the preferences and also finishes the main screen.
    shadowOf(main).clickMenuItem(R.id.action_settings);
    assertEquals("MyPreferenceActivity", opened(main));
    assertTrue(main.isFinishing());
  }

  /**
   * Clicks every position with a null view, passing i as both position and id, and records what
   * each click opened.
   */
  private static List<String> clickAll(MainActivity main, int listId) {
    ListView list = main.findViewById(listId);
    List<String> out = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      list.performItemClick(null, i, i);
      out.add(opened(main));
    }
    return out;
  }

  @Test
  public void firstStepsAskForTheNasThenForAScan() throws Exception {
    // With neither a library nor a NAS, the first dialog asks for settings, and OK opens the
    // preferences.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Please check your Settings!\nAt least your NAS/Network Share! \n", shadowOf(dialog).getMessage());
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("MyPreferenceActivity", opened(main));

    // With a NAS path but still no library, a new main screen asks for a scan instead, and OK
    // starts the scan service.
    prefs().edit().putString(MyPreferenceActivity.PREFERENCE_NAS, NAS).commit();
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("After check your Settings\nScan for Movies on your NAS \n", shadowOf(dialog).getMessage());
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(ReadSmbService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
  }
}
