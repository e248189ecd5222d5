/* Stand-in for the host framework's TLS configuration side (com.lanbelor.config); written from the callers. */
package com.lanbelor.config.interfaces.security;

public enum SSLConfigType {
  Client, Server
}
