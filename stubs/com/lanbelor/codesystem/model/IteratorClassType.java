/* Stand-in for the maker's iterator over configuration children of a class (com.lanbelor.codesystem.model); written from the callers. */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.Collection;
import java.util.Iterator;

/** Iterates the children that are instances of a class, in their order. */
public class IteratorClassType<T> {

  private final Iterator<T> it;

  public IteratorClassType(Class<T> clazz, Collection<? extends CodeObject> children) {
    it = new IteratorCOBImpl<T>(clazz, children).iterator();
  }

  public boolean hasNext() {
    return it.hasNext();
  }

  public T next() {
    return it.next();
  }
}
