package de.lorbelio.nfobrowser;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Helpers of the Kodi/Boxee tests (issue 5): the media center stand-in, the TV target, the screen an intent opens. */
public abstract class MediaCenterTest extends AppTest {
  /**
   * Static because JUnit creates a new test instance per test, yet the next test must find the
   * previous process.
   */
  private static Process last;

  /** Starts stubs/kodi/MediaCenterStandIn.java once the one of an earlier test has ended (same ports). */
  protected StandIn mediaCenter() throws Exception {
    // Blocks until the earlier process has exited, since the new one binds the same ports.
    if (last != null) last.waitFor();
    StandIn s = startStandIn("-cp", runtimeClassPath(), "stubs/kodi/MediaCenterStandIn.java", "--host", LAN_IP,
        "--kodi-port", "9090", "--boxee-port", "9090", "--http-port", "8800");
    last = s.process;
    return s;
  }

  /** Settings: TV target "X" Kodi, "B" Boxee or "U" UPnP; both hosts on this machine. */
  protected void target(String target) {
    prefs().edit().putString(MyPreferenceActivity.PREFERENCE_TV_TARGET, target)
        .putString("preference_xbmc_host", LAN_IP).putString("preference_xbmc_port", "9090")
        .putString("preference_boxee_host", LAN_IP).putString("preference_boxee_port", "9090").commit();
  }

  protected static Activity open(Intent intent) throws Exception {
    // asSubclass throws ClassCastException if the named class is not an Activity.
    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  /** How many lines of the stand-in's log contain the text. */
  protected static long count(StandIn standIn, String text) {
    // Holds the log's monitor while streaming it, so the count does not run while lines are added
    // under the same lock.
    synchronized (standIn.log) {
      return standIn.log.stream().filter(l -> l.contains(text)).count();
    }
  }

  protected static void waitForToast(String part) throws Exception {
    // Checks for null first, because before any toast there is no latest text.
    waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(part));
  }
}
