/* Stand-in for the maker's value-set access (com.lanbelor.valueset); written from the callers. */
package com.lanbelor.valueset.model.access;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access to the code systems (value sets) of the gateway configuration.
 * <p>
 * Configuration form: a code system is a config object of class
 * {@code com.lanbelor.valueset.model.cfg.CodeSystemCfg} whose key is the code system name ({@link CodeSystemDef#name()},
 * e.g. {@code XdsCodes}) and whose optional attribute {@code lang} is its language (ISO 639-1). Its children are the
 * scheme sets ({@code com.lanbelor.valueset.model.cfg.SchemeSetCfg}, key = a
 * {@link com.lanbelor.valueset.model.interfaces.SchemeSetDefinition} name, attributes {@code scheme} = coding scheme
 * OID and {@code display} = code system name), whose children are the codes
 * ({@code com.lanbelor.valueset.model.cfg.CodeCfg}, key = the code; attributes {@code display}, optional {@code code}
 * (default: the key), optional {@code scheme} (default: the scheme set's) and any further attributes):
 *
 * <pre>
 * &lt;object key="XdsCodes" class="com.lanbelor.valueset.model.cfg.CodeSystemCfg" lang="de"&gt;
 *   &lt;object key="ClassCodes" class="com.lanbelor.valueset.model.cfg.SchemeSetCfg" scheme="1.3.6.1.4.1.19376.3.276.1.5.8" display="KDL"&gt;
 *     &lt;item key="BEF" class="com.lanbelor.valueset.model.cfg.CodeCfg" display="Befundbericht"/&gt;
 *   &lt;/object&gt;
 * &lt;/object&gt;
 * </pre>
 *
 * A code system registers itself here when the configuration is loaded (afterInitCS), anywhere in the tree; a later
 * one with the same name and language replaces an earlier one. {@link #cs()} answers the code system of the asked
 * language, else the one without language, else any of that name.
 */
public class SchemeSetAccess {

  /** name -> (language, "" for none -> code system) */
  private static final Map<String, Map<String, SchemeSetSystem>> SYSTEMS = new ConcurrentHashMap<String, Map<String, SchemeSetSystem>>();

  private final CodeSystemDef def;
  private final String lang;

  public SchemeSetAccess(CodeSystemDef def, String lang) {
    this.def = def;
    this.lang = lang;
  }

  /** Registers a configured code system under its name and language (null: none). */
  public static void register(String name, String lang, SchemeSetSystem system) {
    SYSTEMS.computeIfAbsent(name, n -> new ConcurrentHashMap<String, SchemeSetSystem>()).put(lang != null ? lang : "", system);
  }

  /** The code system, for the language if it is configured in several. */
  public SchemeSetSystem cs() throws CodeSystemException {
    Map<String, SchemeSetSystem> byLang = def != null ? SYSTEMS.get(def.name()) : null;
    if (byLang == null || byLang.isEmpty())
      throw new CodeSystemException("code system '" + def + "' is not configured");
    SchemeSetSystem s = lang != null ? byLang.get(lang) : null;
    if (s == null)
      s = byLang.get("");
    if (s == null) {
      Iterator<SchemeSetSystem> it = byLang.values().iterator();
      s = it.hasNext() ? it.next() : null;
    }
    if (s == null)
      throw new CodeSystemException("code system '" + def + "' is not configured");
    return s;
  }
}
