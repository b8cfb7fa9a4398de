/*
 * Looks up a network interface by name and returns its first IPv4 address as text, skipping IPv6
 * addresses; a lookup error is printed and, like a missing interface, gives the empty string.
 */
package de.lorbelio.nfobrowser.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetUtil {

  /**
   * The IPv4 address of the named interface as dotted text, e.g. "192.168.1.20"; "" when the
   * interface does not exist or has no IPv4 address.
   */
  public static String getIpAddress(String interfaceName) {
    try {
      NetworkInterface ni = NetworkInterface.getByName(interfaceName);
      if (ni == null)
        return "";
      for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
        if (addr instanceof Inet4Address)
          return addr.getHostAddress();
      }
    } catch (Exception e) {
      System.err.println("getIpAddress " + interfaceName + ": " + e);
    }
    return "";
  }
}
