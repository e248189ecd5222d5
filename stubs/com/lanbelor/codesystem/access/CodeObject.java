/* Stand-in for the host framework's configuration object (com.lanbelor.codesystem): one element of the
 * gateway's XML configuration with key, value, attributes and children; written from the callers. */
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.exception.CodeSystemException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CodeObject {

  private String key;
  private String value;
  private String elementName = "object";
  private CodeObject parent;
  private final Map<String, String> attributes = new LinkedHashMap<String, String>();
  private final ArrayList<CodeObject> childs = new ArrayList<CodeObject>();

  /** Called by the configuration loader once the object, its attributes and children are set. */
  public void afterInitCS() throws CodeSystemException {
  }

  public void init(String elementName, String key, String value, CodeObject parent) {
    this.elementName = elementName;
    this.key = key;
    this.value = value;
    this.parent = parent;
  }

  public void setAttribute(String name, String val) {
    attributes.put(name, val);
  }

  public void addChild(CodeObject child) {
    childs.add(child);
    child.parent = this;
  }

  public String getKey() { return key; }
  public String getValue() { return value; }
  public String getDisplay() { return attributes.get("display"); }
  public CodeObject getParent() { return parent; }
  public ArrayList<CodeObject> getChilds() { return childs; }
  public boolean isActive() { return Boolean.parseBoolean(attributes.getOrDefault("active", "true")); }

  public String getAttrVal(String name) {
    return attributes.get(name);
  }

  public String getAttrVal(String name, String def) {
    String v = attributes.get(name);
    return v != null ? v : def;
  }

  /** A comma separated attribute as list (empty values left out); the values of defaultValue where it is absent. */
  public List<String> getAttrValStrgList(String name, String defaultValue) {
    List<String> l = new ArrayList<String>();
    for (String s : getAttrVal(name, defaultValue == null ? "" : defaultValue).split(","))
      if (!s.isBlank())
        l.add(s.trim());
    return l;
  }

  public String getAttrValNotNull(String name) throws CodeSystemException {
    String v = attributes.get(name);
    if (v == null)
      throw new CodeSystemException("mandatory attribute '" + name + "' missing at " + buildCfgHierarchyInfo());
    return v;
  }

  /** the attribute as a boolean, false when it is not set */
  public Boolean getAttrValBool(String name) {
    return getAttrValBool(name, false);
  }

  public Boolean getAttrValBool(String name, boolean def) {
    String v = attributes.get(name);
    return v != null ? Boolean.valueOf(v.trim()) : Boolean.valueOf(def);
  }

  public Integer getAttrValInt(String name, int def) {
    String v = attributes.get(name);
    return v != null ? Integer.valueOf(v.trim()) : Integer.valueOf(def);
  }

  /** A comma separated attribute as array, null when absent. */
  public String[] getAttrValStrgA(String name) {
    String v = attributes.get(name);
    return v != null ? Arrays.stream(v.split(",")).map(String::trim).toArray(String[]::new) : null;
  }

  /** the comma separated values, or the default when the attribute is not set */
  public String[] getAttrValStrgANotNull(String name) throws CodeSystemException {
    getAttrValNotNull(name);
    return getAttrValStrgA(name);
  }

  /** The direct child with this key, or null. */
  public CodeObject child(String key) {
    for (CodeObject c : childs)
      if (key.equals(c.getKey()))
        return c;
    return null;
  }

  public CodeItem getCI(String key) {
    CodeObject c = child(key);
    return c instanceof CodeItem ? (CodeItem) c : null;
  }

  public boolean ciExists(String key) {
    return getCI(key) != null;
  }

  public CodeObject getCL(String key) {
    return child(key);
  }

  public Object getCP(String key) {
    return child(key);
  }

  /** The object with this key among the children of this object, then of its parents, nearest first. */
  @SuppressWarnings("unchecked")
  public <T> T resolveHierarchical(String key) throws CodeSystemException {
    for (CodeObject o = this; o != null; o = o.parent) {
      CodeObject c = o.child(key);
      if (c != null)
        return (T) c;
    }
    return null;
  }

  public CodeObjectFilter filter() {
    return new CodeObjectFilter(this);
  }

  /** The file of the path, relative to the configuration's folder (root attribute cfgDir) unless absolute; null for null. */
  public java.io.File dataFileCore(String path) {
    if (path == null)
      return null;
    java.io.File f = new java.io.File(path);
    CodeObject root = this;
    while (root.parent != null)
      root = root.parent;
    String dir = root.getAttrVal("cfgDir");
    return f.isAbsolute() || dir == null ? f : new java.io.File(dir, path);
  }

  /** The configuration path of this object, e.g. "susi/service:xds/handler:mock". */
  public String buildCfgHierarchyInfo() {
    String me = elementName + (key != null ? ":" + key : "");
    return parent != null ? parent.buildCfgHierarchyInfo() + "/" + me : me;
  }

  @Override
  public String toString() {
    return buildCfgHierarchyInfo();
  }
}
