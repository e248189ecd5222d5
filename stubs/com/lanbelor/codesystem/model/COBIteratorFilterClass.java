/* Stand-in for the maker's class filter over configuration objects (com.lanbelor.codesystem.model); written from the callers. */
package com.lanbelor.codesystem.model;

/** Accepts the configuration objects that are instances of a class (or interface). */
public class COBIteratorFilterClass {

  private final Class<?> clazz;

  public COBIteratorFilterClass(Class<?> clazz) {
    if (clazz == null)
      throw new IllegalArgumentException("filter class is null");
    this.clazz = clazz;
  }

  public Class<?> filterClass() {
    return clazz;
  }

  public boolean accept(Object o) {
    return clazz.isInstance(o);
  }
}
