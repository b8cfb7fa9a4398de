/*
 * Built on jUPnP's Jetty client instead of Apache HttpClient. A null response is sent again up to
 * getRequestRetryCount() times, so 2 allows three attempts in all.
 */
package org.teleal.cling.transport.impl.apache;

import java.util.concurrent.Executors;

import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;

/**
 * Small replacement for Cling's apache-transport class of this name, handing on to jUPnP: jUPnP's
 * Jetty stream client with the given connect and read (idle) timeouts, without jUPnP's blocking of
 * a failed address (retryAfterSeconds 0), and with the given number of retries of a failed request.
 */
public class StreamClientImpl extends JettyStreamClientImpl {

  private final int requestRetryCount;

  public StreamClientImpl(StreamClientConfigurationImpl configuration) {
    super(new org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl(Executors.newCachedThreadPool(),
        configuration.getConnectionTimeoutSeconds() + configuration.getDataReadTimeoutSeconds(),
        configuration.getDataReadTimeoutSeconds(), 0, configuration.getRequestRetryCount()));
    httpClient.setConnectTimeout(configuration.getConnectionTimeoutSeconds() * 1000L);
    httpClient.setIdleTimeout(configuration.getDataReadTimeoutSeconds() * 1000L);
    requestRetryCount = configuration.getRequestRetryCount();
  }

  @Override
  public StreamResponseMessage sendRequest(StreamRequestMessage requestMessage) throws InterruptedException {
    StreamResponseMessage response = super.sendRequest(requestMessage);
    for (int i = 0; response == null && i < requestRetryCount; i++) {
      response = super.sendRequest(requestMessage);
    }
    return response;
  }

  @Override
  public void stop() {
    super.stop();
    getConfiguration().getRequestExecutorService().shutdownNow();
  }
}
