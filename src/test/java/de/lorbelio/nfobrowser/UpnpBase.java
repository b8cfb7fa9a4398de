package de.lorbelio.nfobrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;
import android.widget.ListView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.teleal.cling.android.AndroidUpnpService;

import java.util.ArrayList;

import de.lorbelio.nfobrowser.sql.FilmDatei;
import de.lorbelio.nfobrowser.sql.Movie;
import de.lorbelio.nfobrowser.upnp.BrowserUpnpService;
import de.lorbelio.nfobrowser.util.GlobalMovie;
import de.lorbelio.nfobrowser.util.NavigationDrawerAdapter;

/** Helpers of the UPnP tests: the UPnP stand-ins, the host's part of binding BrowserUpnpService, screens. */
abstract class UpnpBase extends AppTest {

  /**
   * Null until deliverUpnpBinding runs, so endUpnp destroys nothing in a test that never binds.
   */
  private ServiceController<BrowserUpnpService> service;
  /** The binder of the bound service (its registry tells when the stand-ins are discovered). */
  protected AndroidUpnpService binder;

  /** The UPnP stand-ins (server and renderer) serving stubs/library over http on the port. */
  protected StandIn upnpStandIn(String httpPort) throws Exception {
    // Each call starts one more process with a server and a renderer on the given HTTP port. So
    // one call gives two remote devices in the registry, and two calls (8200, 8201) give four.
    return startStandIn("-cp", runtimeClassPath(), "stubs/upnp/UpnpStandIns.java", "--bind", "wlan0", "--library",
        "stubs/library", "--http-port", httpPort);
  }

  /** The host's part of BIND_AUTO_CREATE: it creates the service and hands its binder to the app's connection. */
  protected void deliverUpnpBinding() {
    Intent bind = new Intent(app, BrowserUpnpService.class);
    // create() runs the service's onCreate before onBind is asked for the binder.
    service = Robolectric.buildService(BrowserUpnpService.class, bind).create();
    IBinder ibinder = service.get().onBind(bind);
    binder = (AndroidUpnpService) ibinder;
    // Registers this component and binder for the intent. When the app later calls bindService
    // with an equal intent, Robolectric hands this binder to the app's ServiceConnection.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), ibinder);
  }

  @After
  public void endUpnp() {
    if (service != null) {
      service.destroy();
    }
    // The static field lives on in the test JVM after the service is destroyed, so it is nulled
    // here and no later test finds this test's stack.
    BrowserUpnpService.upnpService = null; // the app's process ends with the test
  }

  /** Settings: "Use UPnP", NAS 1 on this LAN (as ScanSmbActivity stores it), TV target UPnP renderer. */
  protected void settings(boolean useUpnp) {
    // commit writes synchronously, so screens built right after this call see the values; "U" is
    // the TV target these tests use for the UPnP renderer.
    prefs().edit().putBoolean(MyPreferenceActivity.PREFERENCE_USE_UPNP, useUpnp)
        .putString(MyPreferenceActivity.PREFERENCE_NAS, "smb://" + LAN_IP + "/video/")
        .putString(MyPreferenceActivity.PREFERENCE_NAS_IP, LAN_IP)
        .putString(MyPreferenceActivity.PREFERENCE_TV_TARGET, "U").commit();
  }

  /** A library movie as the NAS scan stores it. */
  protected void movieInLibrary() {
    movieInLibrary("Der Leuchtturm", "Der Leuchtturm (2004)/", "Der Leuchtturm.mkv");
  }

  /**
   * initDBs runs first so that getMovieDb and getFilmDateiDb are open. The file row's fk takes the
   * id that insertMovie returns, tying the video file to its movie. fullpath followed by videoFile
   * is the path in the server URL the play test expects, e.g. "Der Leuchtturm (2004)/" + "Der
   * Leuchtturm.mkv".
   */
  protected void movieInLibrary(String title, String fullpath, String videoFile) {
    GlobalMovie.initDBs(app);
    Movie movie = new Movie();
    movie.title = title;
    movie.fullpath = fullpath;
    FilmDatei file = new FilmDatei();
    file.fk = GlobalMovie.getMovieDb().insertMovie(movie);
    file.filmDatei = videoFile;
    GlobalMovie.getFilmDateiDb().insertFilmDatei(file);
  }

  /** Taps the drawer entry and opens the screen it starts. */
  protected Activity open(Activity from, String entry) throws Exception {
    ListView drawer = from.findViewById(R.id.navigation_drawer_left_main);
    for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
      // Entries are matched on their titel text and the first match wins; no match ends in the
      // AssertionError below.
      if (entry.equals(((NavigationDrawerAdapter.NavDrawerLineEntry) drawer.getAdapter().getItem(i)).titel)) {
        drawer.performItemClick(null, i, i);
        // getNextStartedActivity takes the intent the click started. Its component's class is
        // loaded, and the activity is built and set up with that same intent, so it gets any
        // extras the app put there.
        Intent next = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
            .asSubclass(Activity.class), next).setup().get();
      }
    }
    throw new AssertionError("no drawer entry " + entry);
  }

  /** The rows of a list as shown (toString of the adapter's entries). */
  protected static String rows(ListView list) {
    // The result is the list's toString, e.g. "[Season 1]", so a comparison depends on each item's
    // own toString.
    ArrayList<Object> rows = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      rows.add(list.getAdapter().getItem(i));
    }
    return rows.toString();
  }
}
