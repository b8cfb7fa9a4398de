/*
 * Always binds jUPnP to wlan0 and ignores the WifiManager argument, whereas Cling's class takes
 * its network details from it.
 */
package org.teleal.cling.android;

import android.net.wifi.WifiManager;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;

/**
 * Small replacement for Cling's Android class of this name, handing on to jUPnP: jUPnP's default
 * configuration (Jetty stream server and client, ephemeral ports) restricted to the Wi-Fi interface
 * wlan0, so that SSDP and HTTP use no other interface.
 */
public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

  /** The Wi-Fi interface, as the app names it (NetUtil.getIpAddress("wlan0")). */
  private static final String WIFI_INTERFACE = "wlan0";

  public AndroidUpnpServiceConfiguration(WifiManager wifiManager) {
    // The public constructors refuse to run where android.os.Build is on the class path.
    super(NetworkAddressFactoryImpl.DEFAULT_TCP_HTTP_LISTEN_PORT,
        NetworkAddressFactoryImpl.DEFAULT_MULTICAST_RESPONSE_LISTEN_PORT, false);
  }

  @Override
  protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
    return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort, WIFI_INTERFACE);
  }
}
