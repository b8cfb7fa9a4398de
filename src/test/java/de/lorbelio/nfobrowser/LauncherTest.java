/*
 * Checks through the package manager that the launch intent points at MainActivity, and that each
 * of the 25 manifest activities runs a full lifecycle under Robolectric. One movie is stored
 * first, so screens that read the database find a row.
 */
package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import de.lorbelio.nfobrowser.sql.Movie;
import de.lorbelio.nfobrowser.util.GlobalMovie;

/** J1's base: the launcher of the manifest is the start screen; every activity of the manifest opens. */
public class LauncherTest extends AppTest {

  @Test
  public void everyActivityOfTheManifestOpens() throws Exception {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage("de.lorbelio.nfobrowser");
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    ActivityInfo[] activities = app.getPackageManager()
        .getPackageInfo("de.lorbelio.nfobrowser", PackageManager.GET_ACTIVITIES).activities;
    // This count must change whenever an activity is added to or removed from the manifest.
    assertEquals(25, activities.length);
    GlobalMovie.initDBs(app);
    Movie movie = new Movie();
    movie.title = "Kalte Spur";
    movie.fullpath = "Kalte Spur/";
    movie.id = GlobalMovie.getMovieDb().insertMovie(movie);
    for (ActivityInfo info : activities) {
      // Fails if the manifest names a class that is not an Activity.
      Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
      // As on a device, an activity that finishes in onCreate goes no further.
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).create();
      // An activity that finished in onCreate is not started, resumed or made visible.
      if (!controller.get().isFinishing()) {
        controller.start().postCreate(null).resume().visible();
      }
      // Every controller, finished or not, is torn down completely, so no activity stays open into
      // the next round.
      controller.pause().stop().destroy();
    }
  }
}
