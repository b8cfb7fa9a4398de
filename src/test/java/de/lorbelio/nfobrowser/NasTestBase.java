/*
 * Shared steps for tests against the Samba share in SMB_DIR: writing NAS settings, running a full
 * or new-only scan as the main menu starts it, opening the list and details screens, and replacing
 * share files. scan builds ReadSmbService itself from the intent MainActivity recorded, because
 * Robolectric records a started service without running it. It then polls notification id 1 until
 * the scan reports it finished or failed.
 */
package de.lorbelio.nfobrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import de.lorbelio.nfobrowser.sql.Movie;
import de.lorbelio.nfobrowser.smb.ReadSmbService;

/** Helpers of the NAS tests: settings, a scan from the main menu through ReadSmbService, the share. */
public abstract class NasTestBase extends AppTest {

  static final String VIDEO = "smb://" + LAN_IP + "/video/";
  static final File SHARE = new File(SMB_DIR, "video");

  /** Stores the NAS settings and passes the settings screen, as the user does (it drops the cached login). */
  void setNas(String nas, String user, String pass, boolean actorThumbs) {
    // A null user selects anonymous login, and the storage preference takes the first of its
    // allowed values.
    prefs().edit().putString(MyPreferenceActivity.PREFERENCE_NAS, nas)
        .putBoolean("preference_anonym_nas", user == null)
        .putString(MyPreferenceActivity.PREFERENCE_NAS_USER, user)
        .putString(MyPreferenceActivity.PREFERENCE_NAS_KENNWORT, pass)
        .putString(MyPreferenceActivity.PREFERENCE_MEM, MyPreferenceActivity.PREFERENCE_MEM_VALUES[0])
        .putBoolean(MyPreferenceActivity.PREFERENCE_SCAN_ACTOR_THUMBS, actorThumbs).commit();
    // Running the screen through destroy makes it do its teardown as a user leaving it would.
    Robolectric.buildActivity(MyPreferenceActivity.class).setup().pause().stop().destroy();
  }

  /** Main menu "Scan", "Only new Movies" as given, OK; runs the started service; returns the final notification text. */
  String scan(boolean onlyNew) throws Exception {
    ReadSmbService.beenden(); // a new process: no notification manager of an earlier test's app
    Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(main).clickMenuItem(R.id.menu_scannas);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Item 0 is tapped only for a full scan, so the dialog's first entry starts in the only-new
    // state.
    if (!onlyNew) {
      shadowOf(dialog).clickOnItem(0);
    }
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Intent service = shadowOf(main).getNextStartedService();
    // Flags 0 and start id 1 deliver the recorded intent to the service as a first start.
    Robolectric.buildService(ReadSmbService.class, service).create().startCommand(0, 1);
    ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
    String[] text = new String[1];
    waitFor(() -> {
      Notification n = nm.getNotification(1);
      // A notification without text becomes "null", which matches neither end text, so polling
      // continues.
      text[0] = n == null ? "" : "" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
      // Ends only when the service has stopped and the text starts with "Scan Finished" or "Err",
      // and that text is returned.
      return !ReadSmbService.isRuning() && (text[0].startsWith("Scan Finished") || text[0].startsWith("Err"));
    });
    main.finish();
    return text[0];
  }

  /** Opens the text list from the main screen's button. */
  Activity openList() {
    Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    click(main, "Text");
    return Robolectric.buildActivity(MyListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
  }

  /** Taps the list row of the title and opens the details screen it starts. */
  MovieDetailsActivity openDetails(String title) {
    Activity list = openList();
    ListView lv = list.findViewById(R.id.list_my_movies);
    for (int i = 0; i < lv.getAdapter().getCount(); i++) {
      // If no row has the title, nothing is started, details is null and the details screen gets
      // no intent.
      if (title.equals(((Movie) lv.getAdapter().getItem(i)).title)) {
        lv.performItemClick(null, i, i);
      }
    }
    Intent details = shadowOf(list).getNextStartedActivity();
    return Robolectric.buildActivity(MovieDetailsActivity.class, details).setup().get();
  }

  /** Replaces a file of the share with this text, as an editor saves it (a new file, so Samba's open handles keep the old one). */
  static void write(String path, String text) throws Exception {
    // The text goes to a new file first and is then moved over the target, so the target is
    // replaced as a new file.
    File temp = new File(SHARE, "tmp.txt");
    Files.write(temp.toPath(), text.getBytes("UTF-8"));
    temp.setWritable(true, false); // as run-in-lan.sh leaves the share: guests write too
    // REPLACE_EXISTING lets the move overwrite the share file.
    Files.move(temp.toPath(), new File(SHARE, path).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /** Puts a file of the sample library back onto the share. */
  static void restore(String path) throws Exception {
    // The sample copies live under stubs/library, relative to the working directory.
    write(path, new String(Files.readAllBytes(new File("stubs/library", path).toPath()), "UTF-8"));
  }
}
