/*
 * Colors the play-on-TV circle button by whether the UPnP renderer saved in preferences is
 * currently visible, and does all of its work in the constructor. Without Wi-Fi, or when the TV
 * target is not UPnP, it returns before touching the button. Otherwise the button is set to gray
 * unless a discovered remote device matches the saved reference.
 */
package at.markushi.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;

import de.lorbelio.nfobrowser.MyPreferenceActivity;
import de.lorbelio.nfobrowser.R;
import de.lorbelio.nfobrowser.upnp.BrowserUpnpService;
import de.lorbelio.nfobrowser.util.Util;

import java.util.Collection;

import org.jupnp.model.meta.RemoteDevice;

public class ChangeColorOfTvButton {

    public ChangeColorOfTvButton(Activity activity) {
        if (!Util.hasWlan(activity, false)) return;
        if (!MyPreferenceActivity.isUpnpTvTarget(activity)) return;

        CircleButton buttonPlay = (CircleButton) activity.findViewById(R.id.buttonPlayTv);

        if (BrowserUpnpService.upnpService == null) {
            buttonPlay.setColor(Color.GRAY);
            return;
        }
        SharedPreferences preferences = activity.getSharedPreferences("de.lorbelio.nfobrowser_preferences", 0);
        final String upnpTvServiceRef = preferences.getString("PREFERENCE_UPNP_TV_SERVICE_REFERENCE", null);

        if (upnpTvServiceRef == null) {
            Util.toastMessageLong(activity, "Please Select a UPnP Renderer / TV under Settings!");
            buttonPlay.setColor(Color.GRAY);
            return;
        }

        Collection<RemoteDevice> devices = BrowserUpnpService.upnpService.getRegistry().getRemoteDevices();
        System.out.println("col:" + devices.size());

        // green when the selected AVTransport service is among the known remote devices
        for (RemoteDevice device : devices) {
            // The saved reference is a device UDN string followed by
            // "/urn:upnp-org:serviceId:AVTransport", so that form is rebuilt for each device and
            // compared exactly; a device whose UDN string is abc yields
            // abc/urn:upnp-org:serviceId:AVTransport.
            if (upnpTvServiceRef.equals(device.getIdentity().getUdn().getIdentifierString() + "/urn:upnp-org:serviceId:AVTransport")) {
                buttonPlay.setColor(0xff99cc00);
                return;
            }
        }
        buttonPlay.setColor(Color.GRAY);
    }

}
