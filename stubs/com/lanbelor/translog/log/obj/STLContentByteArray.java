/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.log.obj;

import java.nio.charset.StandardCharsets;

/** Byte content (e.g. a serialised message), written as UTF-8 text. */
public class STLContentByteArray extends STLContent {

  private final byte[] data;

  public STLContentByteArray(byte[] data, String title) {
    super(title);
    this.data = data;
  }

  @Override
  public String text() {
    if (data == null) {
      return "null";
    }
    return "(" + data.length + " bytes) " + new String(data, StandardCharsets.UTF_8);
  }
}
