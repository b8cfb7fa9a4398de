/*
 * Checks the statistics screen, the info dialog and the help and changelog links of the main
 * drawer, and the error log. An exception left uncaught on a thread is recorded by the app's
 * handler, then shown by SendLogActivity and sent as plain text. A SecurityManager that refuses
 * System.exit keeps the test JVM running while the handler ends its thread.
 */
package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.security.Permission;

/** J24 statistics, J25 help, info and links, J26 the error log. */
public class InfoScreensTest extends LibraryTest {

  @Test
  public void statisticsShowCountsAndBiggestThumb() throws Exception {
    library();
    MainActivity main = main();
    shadowOf(main).clickMenuItem(R.id.menu_statistik);
    StatistikActivity stats = open(StatistikActivity.class, shadowOf(main).getNextStartedActivity());
    // Four movies, four movie files and two covers.
    assertEquals("4 4 2", text(stats, R.id.text_stat_anzMovies) + " " + text(stats, R.id.text_stat_anzMovieFiles)
        + " " + text(stats, R.id.text_stat_anzMoviePics));
    File biggest = cover(alpha);
    // The size is in whole kilobytes, bytes divided by 1000 in integer division, followed by the
    // file name; Alpha Run's cover is the largest.
    assertEquals(biggest.length() / 1000 + " kb " + biggest.getName(), text(stats, R.id.text_stat_sizeBiggestThumb));
  }

  @Test
  public void infoShowsTheVersionAndHelpLinksOpen() throws Exception {
    library();
    MainActivity main = main();
    clickDrawer(main, R.id.menu_info);
    assertTrue(text(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.info_text)).endsWith("\nVersion: 1.0"));
    Intent web = clickDrawer(main, R.id.menu_help);
    assertEquals(Intent.ACTION_VIEW + " https://help.example/", web.getAction() + " " + web.getData());
    web = clickDrawer(main, R.id.menu_changelog);
    assertEquals(Intent.ACTION_VIEW + " https://help.example/changelog", web.getAction() + " " + web.getData());
  }

  @Test
  public void uncaughtErrorIsLoggedAndSentAsText() throws Exception {
    library();
    MainActivity main = main();
    // The thread only throws, so the uncaught-exception handler runs on it.
    Thread failing = new Thread(() -> {
      throw new IllegalStateException("cover broken");
    });
    // The handler ends the process after recording; the test's JVM has to stay.
    System.setSecurityManager(new SecurityManager() {
      // Allowing every permission lets the rest of the test run under this manager; only exit is
      // refused.
      @Override
      public void checkPermission(Permission perm) {
      }

      @Override
      public void checkExit(int status) {
        // The exception replaces the exit, so the failing thread ends and join returns.
        throw new SecurityException("exit " + status);
      }
    });
    try {
      failing.start();
      failing.join();
    } finally {
      // Removing the manager in finally restores normal exits even if start or join throws.
      System.setSecurityManager(null);
    }
    String error = "Uncaught Err: java.lang.IllegalStateException: cover broken";
    shadowOf(main).clickMenuItem(R.id.menu_log);
    SendLogActivity log = open(SendLogActivity.class, shadowOf(main).getNextStartedActivity());
    // The first child of the content view is the layout; its child 0 is the send control, and its
    // child 1 holds the log text as its first child.
    ViewGroup layout = (ViewGroup) ((ViewGroup) log.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(text(((ViewGroup) layout.getChildAt(1)).getChildAt(0)).contains(error));
    layout.getChildAt(0).performClick();
    Intent send = shadowOf(log).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(error));
  }

  /**
   * Reads a text view of the activity as a string.
   */
  private static String text(Activity a, int id) {
    return text(a.findViewById(id));
  }

  /**
   * Fails with a ClassCastException when the view is not a TextView.
   */
  private static String text(android.view.View v) {
    return ((TextView) v).getText().toString();
  }
}
