/* Stand-in for the maker's general-purpose utilities (com.lanbelor.generalpurpose); written from the callers. */
package com.lanbelor.generalpurpose.utils;

import java.util.Arrays;

public final class SUtil {

  private SUtil() {
  }

  /** "[a, b]", or "null" */
  public static String array2Str(String[] a) {
    return Arrays.toString(a);
  }
}
