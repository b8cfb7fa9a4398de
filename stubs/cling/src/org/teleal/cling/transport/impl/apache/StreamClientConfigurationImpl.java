/*
 * Abstract here, with no default values, unlike Cling's concrete class.
 */
package org.teleal.cling.transport.impl.apache;

/**
 * Small replacement for Cling's apache-transport class of this name, handing on to jUPnP: the
 * settings StreamClientImpl gives jUPnP's Jetty HTTP client; the user of the client supplies them.
 */
public abstract class StreamClientConfigurationImpl {

  public abstract int getDataReadTimeoutSeconds();

  public abstract int getConnectionTimeoutSeconds();

  /**
   * Jetty's client sends each jUPnP request on its own connection (Connection: close), so there is
   * no pooled connection to check.
   */
  public abstract boolean getStaleCheckingEnabled();

  public abstract int getRequestRetryCount();
}
