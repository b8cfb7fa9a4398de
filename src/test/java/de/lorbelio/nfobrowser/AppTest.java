/*
 * Base class that prepares each Robolectric test: before each test it reports Wi-Fi as connected
 * and points the media host settings at the loopback address, and after each test it destroys
 * every started StandIn process. Helpers find UI elements by their visible text, start helper Java
 * programs and collect their output, and waitFor runs the main looper while background work goes
 * on.
 */
package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import de.lorbelio.nfobrowser.sql.Movie;

/**
 * Base of the app's tests. Each test class runs in its own JVM (surefire reuseForks=false), inside
 * the private LAN of stubs/lan/run-in-lan.sh: wlan0 = NFO_LAN_IP with the Samba shares in
 * NFO_SMB_DIR. The host's part: the phone is on Wi-Fi. Stand-ins are started per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

  /**
   * Read once per JVM from the environment, with fixed defaults when the variables are unset.
   */
  protected static final String LAN_IP = System.getenv().getOrDefault("NFO_LAN_IP", "10.77.0.1");
  protected static final File SMB_DIR = new File(System.getenv().getOrDefault("NFO_SMB_DIR", "target/no-lan"));

  protected Application app;
  /**
   * Every process from startStandIn is recorded here, so stopStandIns destroys it even when the
   * test fails.
   */
  private final List<StandIn> standIns = new ArrayList<>();

  /** A stand-in program of stubs/ and the lines it printed (it logs each request it gets). */
  protected static class StandIn {
    final Process process;
    /**
     * Synchronized because the reader thread appends while the test thread calls logged; logged
     * also holds the lock while streaming, as synchronizedList requires for iteration.
     */
    final List<String> log = java.util.Collections.synchronizedList(new ArrayList<>());

    StandIn(Process process) {
      this.process = process;
    }

    /** True once a line of the stand-in's log contains the text. */
    public boolean logged(String text) {
      synchronized (log) {
        return log.stream().anyMatch(l -> l.contains(text));
      }
    }
  }

  @Before
  public void onWifi() {
    app = RuntimeEnvironment.getApplication();
    wifiConnected(app);
    // No test calls the fixed address the settings screen offers as the Kodi host: the media
    // center hosts point at this machine until a test sets the stand-in's address.
    prefs().edit().putString(MyPreferenceActivity.PREFERENCE_XBMC_HOST, "127.0.0.1")
        .putString(MyPreferenceActivity.PREFERENCE_BOXEE_HOST, "127.0.0.1").commit();
  }

  /** The host's part of a phone on the LAN: the Wi-Fi network is connected (also for the start, StartApp). */
  static void wifiConnected(Application app) {
    // Both the Wi-Fi entry and the active network are set, so code that asks either way sees a
    // connected Wi-Fi.
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    shadowOf(cm).setActiveNetworkInfo(wifi);
  }

  @After
  public void stopStandIns() {
    for (StandIn s : standIns) {
      s.process.destroy();
    }
  }

  protected SharedPreferences prefs() {
    // Mode 0 is MODE_PRIVATE; this is the preferences file the app reads, so edits here change the
    // app's settings.
    return app.getSharedPreferences(MyPreferenceActivity.PREFS_NAME, 0);
  }

  /** The app's runtime class path that tools/test.sh writes; the stand-ins run with it ("-cp"). */
  protected static String runtimeClassPath() throws java.io.IOException {
    return new String(java.nio.file.Files.readAllBytes(new File("target/runtime-classpath.txt").toPath())).trim();
  }

  /** Where the app reads a movie's cover. */
  protected File cover(Movie m) {
    // Slashes in the path become dots and jpg is appended, so a test can check the file a download
    // wrote.
    return new File(MyPreferenceActivity.getMemForPics(app), m.fullpath.replace("/", ".") + "jpg");
  }

  /** Clicks the button with exactly this text. */
  protected static void click(Activity activity, String text) {
    ArrayList<View> found = new ArrayList<>();
    // findViewsWithText matches by substring and ignores case, so the loop still checks for the
    // exact text and the Button type.
    activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    for (View v : found) {
      if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
        v.performClick();
        return;
      }
    }
    throw new AssertionError("no button " + text);
  }

  /** Taps the entry of the settings screen with this title, as the user does, and returns it. */
  protected static Preference tapSetting(PreferenceActivity settings, String title) {
    ListAdapter entries = settings.getPreferenceScreen().getRootAdapter();
    for (int i = 0; i < entries.getCount(); i++) {
      if (title.equals(String.valueOf(((Preference) entries.getItem(i)).getTitle()))) {
        // Passing the position to onItemClick is how a real tap on the settings list reaches the
        // preference; idling lets any dialog it opens appear.
        settings.getPreferenceScreen().onItemClick(null, null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        return (Preference) entries.getItem(i);
      }
    }
    throw new AssertionError("no setting " + title);
  }

  /** Starts a stand-in of stubs/ as its own program (java [options] file args) and waits for "ready". */
  protected StandIn startStandIn(String... command) throws Exception {
    List<String> cmd = new ArrayList<>();
    // Uses the java binary of the running JVM, so the helper runs on the same runtime.
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    for (String c : command) {
      cmd.add(c);
    }
    // stderr is merged into stdout so that one reader sees all output and the process cannot block
    // on a full error pipe.
    StandIn standIn = new StandIn(new ProcessBuilder(cmd).redirectErrorStream(true).start());
    standIns.add(standIn);
    BufferedReader out = new BufferedReader(new InputStreamReader(standIn.process.getInputStream()));
    String line;
    while ((line = out.readLine()) != null && !line.trim().equals("ready")) {
      System.out.println("stand-in: " + line);
    }
    // A null line means the process ended before printing ready.
    assertTrue("stand-in did not start: " + cmd, line != null);
    // A background thread keeps draining output after ready, so the process never blocks on a full
    // pipe, and it fills the log that logged searches.
    new Thread(() -> {
      try {
        for (String l; (l = out.readLine()) != null; ) {
          System.out.println("stand-in: " + l);
          standIn.log.add(l);
        }
      } catch (java.io.IOException closedWhenStopped) {
        // the stand-in was stopped
      }
    }).start();
    return standIn;
  }

  /** Runs the main looper until the condition holds, while the app's worker threads go on. */
  protected static void waitFor(Callable<Boolean> condition) throws Exception {
    // Fails with an assertion after 30 seconds; each round runs the queued main-thread tasks, then
    // sleeps 50 ms so worker threads can progress.
    long end = System.currentTimeMillis() + 30000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    // A final idle runs the tasks posted by the step that made the condition true.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
