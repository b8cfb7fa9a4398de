/*
 * Returns jUPnP types where Cling's interface returns its own.
 */
package org.teleal.cling.android;

import org.jupnp.UpnpService;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

/**
 * Small replacement for Cling's Android class of this name, handing on to jUPnP: what the binder of
 * AndroidUpnpServiceImpl gives its clients.
 */
public interface AndroidUpnpService {

  UpnpService get();

  Registry getRegistry();

  ControlPoint getControlPoint();
}
