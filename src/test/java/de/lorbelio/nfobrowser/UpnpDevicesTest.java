package de.lorbelio.nfobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.TextView;

import at.markushi.ui.CircleButton;

import org.junit.Test;
import org.jupnp.model.ServiceReference;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import de.lorbelio.nfobrowser.upnp.ScanUpnpRendererActivity;
import de.lorbelio.nfobrowser.upnp.ScanUpnpServerActivity;
import de.lorbelio.nfobrowser.upnp.SelectUpnpServerActivity;
import de.lorbelio.nfobrowser.upnp.UpnpEintrag;

/** J23: device list, media server (two on the NAS) and its root folder, renderer, colour of the TV button. */
public class UpnpDevicesTest extends UpnpBase {

  @Test
  public void devicesServerFolderRendererAndTvButton() throws Exception {
    settings(true);
    movieInLibrary();
    deliverUpnpBinding();
    Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Activity devices = open(main, "UPnP");
    upnpStandIn("8200");
    upnpStandIn("8201");
    waitFor(() -> binder.getRegistry().getRemoteDevices().size() == 4);
    shadowOf(devices).clickMenuItem(R.id.menu_refresh);
    ListView list = devices.findViewById(R.id.upnp_liste);
    waitFor(() -> list.getAdapter().getCount() == 4);
    String shown = "";
    // Row order isn't fixed, so the text43 view of every row is collected and checked with
    // contains below.
    for (int i = 0; i < 4; i++) {
      shown += ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text43)).getText() + "\n";
    }
    assertTrue(shown, shown.contains("MediaServer\nNfoTest MediaServer\n") && shown.contains("MediaRenderer\nNfoTest Renderer\n")
        && shown.contains("\n" + LAN_IP + "\n"));

    // Settings, "Scan for UPnP/DLNA Server": two servers on the NAS's address, the list picks one.
    PreferenceActivity settings = (PreferenceActivity) open(main, "Settings");
    tapSetting(settings, "Scan for UPnP/DLNA Server");
    // The scan screen is built from the intent the settings screen started. The scan screen then
    // starts the server choice screen by itself, and the waitFor picks that intent up. The
    // one-element array lets the lambda hand out the intent it found.
    ActivityController<ScanUpnpServerActivity> scan = Robolectric.buildActivity(ScanUpnpServerActivity.class,
        shadowOf(settings).getNextStartedActivity()).setup();
    Intent[] next = new Intent[1];
    waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
    Activity select = Robolectric.buildActivity(SelectUpnpServerActivity.class, next[0]).setup().get();
    ListView servers = select.findViewById(R.id.filesListView);
    assertEquals(2, servers.getAdapter().getCount());
    // The id of the second row is kept to compare with the server reference stored later.
    String chosen = ((UpnpEintrag) servers.getAdapter().getItem(1)).id;
    servers.performItemClick(null, 1, 1);
    assertTrue(select.isFinishing());

    // Back on the scan screen: browse the chosen server's containers, OK stores the folder.
    scan.pause().resume();
    ListView folders = scan.get().findViewById(R.id.filesListView);
    waitFor(() -> rows(folders).equals("[Der Leuchtturm (2004), Fuchsjagd, Hafenwache, Kalte Spur, Sternenstaub, Urlaubsvideo 2021]"));
    // Row 2 is Hafenwache in the order checked above; its only child container is Season 1.
    folders.performItemClick(null, 2, 2);
    waitFor(() -> rows(folders).equals("[Season 1]"));
    // OK stores the container opened last, Hafenwache, not its child: its id and the path
    // "/Hafenwache/" built from the names opened.
    click(scan.get(), "OK");
    assertEquals(chosen, prefs().getString(MyPreferenceActivity.PREFERENCE_UPNP_SERVICE_REFERENCE, null));
    assertEquals("Hafenwache", prefs().getString(MyPreferenceActivity.PREFERENCE_UPNP_ROOT_CONTAINER_ID, null));
    assertEquals("/Hafenwache/", prefs().getString(MyPreferenceActivity.PREFERENCE_UPNP_ROOT_CONTAINER_NAME, null));

    // No renderer chosen yet: the TV button of the details screen is grey.
    ActivityController<MovieDetailsActivity> details = Robolectric.buildActivity(MovieDetailsActivity.class).setup();
    // No renderer reference is stored yet, so the button stays grey and a toast asks for one.
    assertEquals(Color.GRAY, tvButtonColor(details.get()));
    assertEquals("Please Select a UPnP Renderer / TV under Settings!", ShadowToast.getTextOfLatestToast());

    // "Scan for UPnP Renderer / TV": a tap stores the renderer's AVTransport; the TV button turns green.
    tapSetting(settings, "Scan for UPnP Renderer / TV");
    Activity scanTv = Robolectric.buildActivity(ScanUpnpRendererActivity.class,
        shadowOf(settings).getNextStartedActivity()).setup().get();
    ListView renderers = scanTv.findViewById(R.id.filesListView);
    waitFor(() -> rows(renderers).equals("[NfoTest Renderer, NfoTest Renderer]"));
    renderers.performItemClick(null, 0, 0);
    assertEquals("NfoTest Renderer", prefs().getString(MyPreferenceActivity.PREFERENCE_UPNP_TV_SERVICE_REFERENCE_NAME, null));
    String tv = prefs().getString(MyPreferenceActivity.PREFERENCE_UPNP_TV_SERVICE_REFERENCE, null);
    // The stored reference must resolve through the registry to the renderer's AVTransport
    // service, not just to the device.
    assertEquals("AVTransport", binder.getRegistry().getService(new ServiceReference(tv)).getServiceType().getType());
    // Resuming makes the details screen read the renderer preference again, so the button colour
    // changes.
    details.pause().resume();
    assertEquals(0xff99cc00, tvButtonColor(details.get()));
  }

  /**
   * CircleButton holds its colour in the private field defaultColor, which is read here by
   * reflection.
   */
  private static int tvButtonColor(Activity details) throws Exception {
    Field color = CircleButton.class.getDeclaredField("defaultColor");
    color.setAccessible(true);
    return color.getInt(details.findViewById(R.id.buttonPlayTv));
  }
}
