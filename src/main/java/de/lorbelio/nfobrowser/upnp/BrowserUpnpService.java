/*
 * An Android UPnP service whose configuration limits the handled service types to ContentDirectory
 * and AVTransport and uses a stream client with short timeouts. initUpnpConnection binds to this
 * service from any context. When the binding connects, the binder is stored in the static
 * upnpService, which other screens use to reach the registry and the control point. The listener
 * is first fed the devices already in the registry, then registered for later changes, and only
 * then is a search started. On disconnect the static field is cleared, so a later
 * initUpnpConnection binds again.
 */
package de.lorbelio.nfobrowser.upnp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import de.lorbelio.nfobrowser.MyPreferenceActivity;
import de.lorbelio.nfobrowser.util.Util;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceType;
import org.teleal.cling.transport.impl.apache.StreamClientConfigurationImpl;
import org.teleal.cling.transport.impl.apache.StreamClientImpl;
import org.jupnp.transport.spi.StreamClient;

public class BrowserUpnpService extends AndroidUpnpServiceImpl {

    // Service types this control point handles exclusively
    private static ServiceType[] mServiceType = {new UDAServiceType("ContentDirectory"),
            new UDAServiceType("AVTransport")};

    /**
     * Stays null until the binding connects and is reset on disconnect. Callers in this package
     * check it for null before every use.
     */
    public static AndroidUpnpService upnpService = null;

    @Override
    protected AndroidUpnpServiceConfiguration createConfiguration(WifiManager wifiManager) {
        return new MeineAndroidUpnpServiceConfiguration(
                wifiManager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("BrowserUpnpService:Destroyed!");
    }

    public class MeineAndroidUpnpServiceConfiguration extends AndroidUpnpServiceConfiguration {

        public MeineAndroidUpnpServiceConfiguration(WifiManager wifiManager) {
            super(wifiManager);
        }

        @Override
        public ServiceType[] getExclusiveServiceTypes() {
            return mServiceType;
        }

        @Override
        public StreamClient createStreamClient() {
            // HTTP requests give up after 5 s to connect or 10 s without data, are retried once,
            // and skip the stale-connection check.
            return new StreamClientImpl(new StreamClientConfigurationImpl() {

                @Override
                public int getDataReadTimeoutSeconds() {
                    return 10;
                }

                @Override
                public int getConnectionTimeoutSeconds() {
                    return 5;
                }

                @Override
                public boolean getStaleCheckingEnabled() {
                    return false;
                }

                @Override
                public int getRequestRetryCount() {
                    return 1;
                }

            });
        }

    }

    /**
     * Returns without binding when a service is already connected, when Util.hasWlan reports no
     * WLAN, or when the UPnP preference is off. A second call before the first binding connects
     * binds again, because upnpService is still null then.
     */
    public static void initUpnpConnection(Context context) {
         if (BrowserUpnpService.upnpService != null)
         return;
		if (!Util.hasWlan(context, false))
			return;

        if (!MyPreferenceActivity.isUseUpnpServer(context))
            return;

        if (BrowserUpnpService.upnpService == null) {
            Util.toastMessage(null, "Create UPnP Service");
        }

		ServiceConnection serviceConnection = new ServiceConnection() {
            // Each connection gets its own base listener, whose deviceAdded does nothing.
            BrowseRegistryListener registryListener = new BrowseRegistryListener();

		    @Override
		    public void onServiceConnected(ComponentName className, IBinder service) {
		        // Only the first connection to arrive stores its binder and starts a search; later
		        // duplicate bindings change nothing.
		        if (upnpService == null) 
		        {
                    System.out.println("upnpService war NULL !!!!!!!!!! ");
		        	upnpService = (AndroidUpnpService)service;
		        	// Devices already in the registry are replayed before the listener is
		        	// attached, so none is missed. Attaching before search() makes sure responses
		        	// to the search reach the listener.
		        	for (Device device : 
		        		upnpService.getRegistry().getDevices() ) {
			      				registryListener.deviceAdded(device);
		        	}

		        	// Getting ready for future device advertisements
		        	upnpService.getRegistry().addListener(registryListener);
		        	
		        	// Search asynchronously for all devices
		        	upnpService.getControlPoint().search();
		        	
		        }
		    }

		
		    @Override
		    public void onServiceDisconnected(ComponentName className) {
		        // Clearing the field lets the next initUpnpConnection call bind again instead of
		        // returning early.
		        upnpService = null;
		    }
		
		};
		
		Intent bindIntent = new Intent(context,
				BrowserUpnpService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The connection arrives
        // asynchronously, so upnpService is still null when this method returns.
        context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

}
