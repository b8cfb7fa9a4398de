/*
 * Starts a jUPnP stack, not Cling's, in onCreate, and its binder returns jUPnP's service, registry
 * and control point.
 */
package org.teleal.cling.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

/**
 * Small replacement for Cling's Android class of this name, handing on to jUPnP: a bound service that
 * runs a jUPnP UpnpServiceImpl from its creation to its destruction and holds a Wi-Fi multicast lock
 * meanwhile, as SSDP discovery needs multicast datagrams.
 */
public class AndroidUpnpServiceImpl extends Service {

  protected UpnpService upnpService;
  private WifiManager.MulticastLock multicastLock;
  private final IBinder binder = new Binder();

  @Override
  public void onCreate() {
    super.onCreate();
    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    multicastLock = wifiManager.createMulticastLock(getClass().getSimpleName());
    multicastLock.acquire();
    upnpService = new UpnpServiceImpl(createConfiguration(wifiManager));
    upnpService.startup();
  }

  protected AndroidUpnpServiceConfiguration createConfiguration(WifiManager wifiManager) {
    return new AndroidUpnpServiceConfiguration(wifiManager);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onDestroy() {
    upnpService.shutdown();
    multicastLock.release();
    super.onDestroy();
  }

  protected class Binder extends android.os.Binder implements AndroidUpnpService {

    public UpnpService get() {
      return upnpService;
    }

    public Registry getRegistry() {
      return upnpService.getRegistry();
    }

    public ControlPoint getControlPoint() {
      return upnpService.getControlPoint();
    }
  }
}
