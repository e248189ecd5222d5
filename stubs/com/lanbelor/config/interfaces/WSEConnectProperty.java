/* Stand-in for the host framework's endpoint connection property (com.lanbelor.config): an HTTP header that a
 * client sends to the endpoint while the property is active. */
package com.lanbelor.config.interfaces;

public interface WSEConnectProperty {

  /** the header's value for the request (inputData: the request message) */
  String value(Object inputData, Object stl) throws Exception;

  /** the header's name */
  String key();

  boolean active();
}
