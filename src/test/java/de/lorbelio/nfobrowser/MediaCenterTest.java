package de.lorbelio.nfobrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Helpers of the Kodi/Boxee tests (issue 5): the media center stand-in, the TV target, clicks. */
public abstract class MediaCenterTest extends AppTest {
  private static Process last;

  /** Starts stubs/kodi/MediaCenterStandIn.java once the one of an earlier test has ended (same ports). */
  protected StandIn mediaCenter() throws Exception {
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
    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  /** Clicks the button with exactly this text. */
  protected static void click(Activity activity, String text) {
    ArrayList<View> views = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
    for (View v : views) {
      if (text.equals(((TextView) v).getText().toString())) {
        v.performClick();
        return;
      }
    }
    throw new AssertionError("no button " + text);
  }

  /** Taps the settings row with this title and returns the intent it starts. */
  protected static Intent clickPreference(PreferenceActivity settings, String title) {
    ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
    for (int i = 0; i < rows.getCount(); i++) {
      if (title.equals(String.valueOf(((Preference) rows.getItem(i)).getTitle()))) {
        settings.getListView().performItemClick(null, i, i);
        return shadowOf(settings).getNextStartedActivity();
      }
    }
    throw new AssertionError("no setting " + title);
  }

  /** How many lines of the stand-in's log contain the text. */
  protected static long count(StandIn standIn, String text) {
    synchronized (standIn.log) {
      return standIn.log.stream().filter(l -> l.contains(text)).count();
    }
  }

  protected static void waitForToast(String part) throws Exception {
    waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(part));
  }
}
