/*
 * Starts the app the way the launcher would under Robolectric and prints what its first screen
 * shows. The launch intent comes from the package manager, so whichever activity the manifest
 * marks for launch is built, set up and made visible, with Wi-Fi reported as connected. It prints
 * the title, the entries of both drawer lists, every button label found by walking the view tree
 * and any alert dialog, then draws the window into a PNG. It asserts nothing; the output is meant
 * to be read.
 */
package de.lorbelio.nfobrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/**
 * The start (README): does the host's part under Robolectric, the phone being on the LAN's Wi-Fi. It
 * resolves the launcher activity from the manifest's MAIN/LAUNCHER filter, starts it, prints the title,
 * the drawer entries, the button labels and the dialog of the start screen and saves a PNG of it to
 * target/start-screen.png.
 * Run it alone: tools/test.sh -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    // Wi-Fi is marked as connected before the activity is built, so the start screen already sees
    // the network during setup.
    AppTest.wifiConnected(RuntimeEnvironment.getApplication());
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    // asSubclass throws ClassCastException if the launch component is not an Activity.
    Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    // visible() attaches the window, which gives the decor view the nonzero width and height that
    // createBitmap below needs.
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

    System.out.println("Title: " + activity.getTitle());
    for (int listId : new int[] {R.id.mainlisteLeft, R.id.navigation_drawer_left_main}) {
      ListView list = activity.findViewById(listId);
      StringBuilder entries = new StringBuilder();
      for (int i = 0; i < list.getAdapter().getCount(); i++) {
        // Each row is inflated fresh, since getView gets no view to reuse, and its label is read
        // from text43.
        TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.text43);
        entries.append(" [").append(text.getText()).append(']');
      }
      System.out.println("Drawer " + activity.getResources().getResourceEntryName(listId) + ":" + entries);
    }
    StringBuilder buttons = new StringBuilder();
    collectButtons(activity.getWindow().getDecorView(), buttons);
    System.out.println("Buttons:" + buttons);
    // getLatestAlertDialog returns null when no dialog was shown, so the dialog line is printed
    // only if there is one.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null) {
      System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
    }

    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    // Because of GraphicsMode NATIVE, drawing produces real pixels rather than an empty bitmap.
    root.draw(new Canvas(bitmap));
    // The path is relative to the working directory, so the target folder must already exist
    // there. PNG is lossless, so the quality value of 100 has no effect.
    try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Saved target/start-screen.png");
  }

  /**
   * Walks the tree depth first in child order. A Button's own children are not visited, and views
   * that are neither a Button nor a ViewGroup add nothing.
   */
  private static void collectButtons(View view, StringBuilder buttons) {
    if (view instanceof Button) {
      buttons.append(" [").append(((Button) view).getText()).append(']');
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectButtons(((ViewGroup) view).getChildAt(i), buttons);
      }
    }
  }
}
