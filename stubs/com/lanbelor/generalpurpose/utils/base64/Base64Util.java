/* Stand-in for the maker's Base64 utility (com.lanbelor.generalpurpose); written from the callers. */
package com.lanbelor.generalpurpose.utils.base64;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Base64Util {

  private Base64Util() {
  }

  /** the UTF-8 bytes of the text as Base64 */
  public static String encodeB64(String text) {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }
}
