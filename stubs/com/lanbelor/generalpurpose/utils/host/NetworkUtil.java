/* Stand-in for the maker's network utility (com.lanbelor.generalpurpose); written from the callers. */
package com.lanbelor.generalpurpose.utils.host;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class NetworkUtil {

  private NetworkUtil() {
  }

  /** the IP address of the local host, or null when it cannot be resolved */
  public static String getLocalIP() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      return null;
    }
  }

  /** the name of the local host, or null when it cannot be resolved */
  public static String getLocalHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      return null;
    }
  }
}
