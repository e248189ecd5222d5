/* Stand-in for the lookup object that the host framework's filter() returns (its name is not used by the
 * callers); looks configuration objects up by key, nearest first. */
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.config.interfaces.domain.Domains;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.service.handler.SusiHandler;

import java.util.ArrayList;
import java.util.List;

public class CodeObjectFilter {

  private final CodeObject base;

  public CodeObjectFilter(CodeObject base) {
    this.base = base;
  }

  /** The web service endpoint with this key, or null when none is configured. */
  public WSE wsEndoint(String key) throws CodeSystemException {
    Object o = base.resolveHierarchical(key);
    if (o != null && !(o instanceof WSE))
      throw new CodeSystemException("'" + key + "' is no web service endpoint at " + base.buildCfgHierarchyInfo());
    return (WSE) o;
  }

  /** the first object of the filter's class among the children of the base and of its parents, nearest first; or null */
  public Object resolveHierarchical(COBIteratorFilterClass filter) throws CodeSystemException {
    return findObject(filter, true, false);
  }

  /** The web service endpoint configured with this URL (nearest first), or null. */
  public WSE wsEndoint4Url(String url) {
    for (CodeObject o = base; o != null; o = o.getParent())
      for (CodeObject c : o.getChilds())
        if (c instanceof WSE && url != null && url.equals(((WSE) c).url()))
          return (WSE) c;
    return null;
  }

  public <T> T resolveHierarchical(String key) throws CodeSystemException {
    return base.resolveHierarchical(key);
  }

  /** The object of the first of these keys that is configured, nearest first. */
  public Object resolveHierarchicalNN(String[] keys) throws CodeSystemException {
    for (String k : keys) {
      Object o = base.resolveHierarchical(k);
      if (o != null)
        return o;
    }
    throw new CodeSystemException("none of " + java.util.Arrays.toString(keys) + " configured for " + base.buildCfgHierarchyInfo());
  }

  /**
   * The first object the filter accepts among the children of the base (and, when hierarchical, of its
   * parents, nearest first); null when there is none, unless it is mandatory.
   */
  public Object findObject(COBIteratorFilterClass filter, boolean hierarchical, boolean mandatory) throws CodeSystemException {
    for (CodeObject o = base; o != null; o = hierarchical ? o.getParent() : null)
      for (CodeObject c : o.getChilds())
        if (filter.accept(c))
          return c;
    if (mandatory)
      throw new CodeSystemException("no " + filter.filterClass().getSimpleName() + " configured for " + base.buildCfgHierarchyInfo());
    return null;
  }

  /** the only child object of that class, or null when there is none and it is not required */
  public <T> T singleChildObject(Class<T> clazz, boolean required) throws CodeSystemException {
    T found = null;
    for (CodeObject c : base.getChilds())
      if (clazz.isInstance(c)) {
        if (found != null)
          throw new CodeSystemException("more than one " + clazz.getSimpleName() + " in " + base.buildCfgHierarchyInfo());
        found = clazz.cast(c);
      }
    if (found == null && required)
      throw new CodeSystemException("no " + clazz.getSimpleName() + " in " + base.buildCfgHierarchyInfo());
    return found;
  }

  /** the resource of that key, nearest first */
  public SusiResource resource(String name) throws CodeSystemException {
    return resource(name, true);
  }

  /** the resource of that key, nearest first; null when there is none and it is not mandatory */
  public SusiResource resource(String name, boolean mandatory) throws CodeSystemException {
    Object o = base.resolveHierarchical(name);
    if (o == null && mandatory)
      throw new CodeSystemException("no resource '" + name + "' configured for " + base.buildCfgHierarchyInfo());
    if (o != null && !(o instanceof SusiResource))
      throw new CodeSystemException("'" + name + "' is no resource at " + base.buildCfgHierarchyInfo());
    return (SusiResource) o;
  }

  /** the domain list of that key, nearest first */
  public Domains domains(String name) throws CodeSystemException {
    return (Domains) resource(name);
  }

  /** the domain of that key, nearest first */
  public Domain domain(String name) throws CodeSystemException {
    return (Domain) resource(name);
  }

  public boolean resourceExists(String name) throws CodeSystemException {
    return base.resolveHierarchical(name) instanceof SusiResource;
  }

  /** the handlers configured as children of the base */
  public List<SusiHandler> handlerList() {
    List<SusiHandler> l = new ArrayList<SusiHandler>();
    for (CodeObject c : base.getChilds())
      if (c instanceof SusiHandler)
        l.add((SusiHandler) c);
    return l;
  }
}
