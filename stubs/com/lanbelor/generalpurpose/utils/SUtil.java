/* Stand-in for the maker's general-purpose utilities (com.lanbelor.generalpurpose); written from the callers. */
package com.lanbelor.generalpurpose.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public final class SUtil {

  private SUtil() {
  }

  /** the values joined with ',' ("" for none) */
  public static String list2Str(java.util.List<String> l) {
    return l == null ? "" : String.join(",", l);
  }

  /** "[a, b]", or "null" */
  public static String array2Str(String[] a) {
    return Arrays.toString(a);
  }

  /** The stack trace of the throwable (with its causes) as printed by printStackTrace; "null" for null. */
  /** the trimmed, non empty items of a comma separated list; null for null */
  public static String[] str2Array(String commaList) {
    if (commaList == null)
      return null;
    return Arrays.stream(commaList.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
  }

  public static String stacktraceToString(Throwable t) {
    if (t == null)
      return "null";
    StringWriter w = new StringWriter();
    t.printStackTrace(new PrintWriter(w));
    return w.toString();
  }

  /** The class name without package (nested classes as Outer$Inner); "null" for null. */
  public static String classNameFromClass(Class<?> c) {
    if (c == null)
      return "null";
    String n = c.getName();
    return n.substring(n.lastIndexOf('.') + 1);
  }
}
