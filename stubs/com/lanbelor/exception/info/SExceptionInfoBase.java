/* Stand-in for the host framework's error model (com.lanbelor.exception.info); written from the callers in src/main/java. */
package com.lanbelor.exception.info;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.lanbelor.translog.log.obj.STLLevel;

/**
 * An error info that registers itself by its code, so that a code read from configuration can be
 * resolved with {@link #exceptionInfoForCode(String)}. Every constant of the holder classes is one.
 */
public class SExceptionInfoBase extends SExceptionInfo {

  /** Holder classes whose constants are registered when they are loaded. */
  private static final List<String> HOLDERS = List.of(
      "SExceptionInfo", "SExceptionInfoXDS", "SExceptionInfoSoap", "SExceptionInfoEnforce",
      "SExceptionInfoHl7V3Client", "SExceptionInfoHl7V3Server", "SExceptionInfoPAP", "SExceptionInfoSOO",
      "SExceptionInfoSTS", "SExceptionInfoWSSE", "SExceptionInfoDCM", "SExceptionInfoCache");

  /**
   * The registry lives in its own class: it must exist before the first constant is created, and
   * the constants are created while SExceptionInfo/SExceptionInfoBase are still being initialised.
   */
  private static final class Registry {
    static final Map<String, SExceptionInfoBase> BY_CODE = new ConcurrentHashMap<>();
  }

  /** Creates the info and registers it under its code; a code may be registered only once. */
  public SExceptionInfoBase(STLLevel level, String code, String text) {
    super(level, code, text);
    if (code == null) {
      throw new IllegalArgumentException("error info without code: " + text);
    }
    SExceptionInfoBase old = Registry.BY_CODE.putIfAbsent(code, this);
    if (old != null) {
      throw new IllegalStateException("duplicate error info code " + code + " (" + old.getText() + " / " + text + ")");
    }
  }

  /** The registered info for the code, or null if no holder declares it. */
  public static SExceptionInfoBase exceptionInfoForCode(String code) {
    if (code == null) {
      return null;
    }
    loadHolders();
    return Registry.BY_CODE.get(code.trim());
  }

  /** Initialises every holder class, which creates (and so registers) its constants. */
  static void loadHolders() {
    String pkg = SExceptionInfoBase.class.getPackageName();
    ClassLoader loader = SExceptionInfoBase.class.getClassLoader();
    for (String holder : HOLDERS) {
      try {
        Class.forName(pkg + "." + holder, true, loader);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException("error info holder missing: " + holder, e);
      }
    }
  }
}
