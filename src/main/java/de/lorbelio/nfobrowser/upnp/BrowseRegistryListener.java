/*
 * Turns UPnP registry events into two hooks, deviceAdded and deviceRemoved, which do nothing here
 * beyond a log line. Discovery start, remote add and local add each call deviceAdded. Remote and
 * local removal call deviceRemoved. A remote device can therefore reach deviceAdded twice: once
 * when discovery starts and again when it is fully added.
 */
package de.lorbelio.nfobrowser.upnp;

import de.lorbelio.nfobrowser.MyPreferenceActivity;
import de.lorbelio.nfobrowser.util.Util;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

/**
 * Registry listener; subclasses override deviceAdded/deviceRemoved to react
 * to devices appearing in or leaving the UPnP registry.
 */
public class BrowseRegistryListener extends DefaultRegistryListener {

    @Override
    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
        System.out.println("remoteDeviceDiscoveryStarted");
        // Called before the device's descriptors are loaded, so an override can see a device whose
        // details are still incomplete.
        deviceAdded(device);
    }

    @Override
    public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception ex) {
        // No context is passed to Util. When ex is null, a fixed message replaces the exception
        // text.
        Util.toastErrorLong(null,
                "Discovery failed of '" + device.getDisplayString() + "': "
                        + (ex != null ? ex.toString() : "Couldn't retrieve device/service descriptors"));
    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
        // Only MediaRenderer devices get the log line and the optional toast; every device type
        // still reaches deviceAdded below.
        if ("MediaRenderer".equals(device.getType().getType())) {
            System.out.println(device.getDetails().getFriendlyName() + " added");
            if (MyPreferenceActivity.doShowNewRenderer(null))
                Util.toastMessage(null, device.getDetails().getFriendlyName() + " added");
        }
        deviceAdded(device);
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
        System.out.println("remoteDeviceRemoved");
        deviceRemoved(device);
    }

    @Override
    public void localDeviceAdded(Registry registry, LocalDevice device) {
        deviceAdded(device);
    }

    @Override
    public void localDeviceRemoved(Registry registry, LocalDevice device) {
        deviceRemoved(device);
    }

    public void deviceAdded(final Device device) {
    }

    public void deviceRemoved(final Device device) {
        System.out.println("deviceRemoved");
    }

}
