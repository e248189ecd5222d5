/* Stand-in for the maker's filtered view of configuration children (com.lanbelor.codesystem.model); written from the callers. */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** The children (e.g. of getChilds()) that are instances of a class, in their order. */
public class IteratorCOBImpl<T> {

  private final List<T> list = new ArrayList<T>();

  public IteratorCOBImpl(COBIteratorFilterClass filter, Collection<? extends CodeObject> children) {
    fill(filter.filterClass(), children);
  }

  public IteratorCOBImpl(Class<T> clazz, Collection<? extends CodeObject> children) {
    fill(clazz, children);
  }

  @SuppressWarnings("unchecked")
  private void fill(Class<?> clazz, Collection<? extends CodeObject> children) {
    if (children != null)
      for (CodeObject c : children)
        if (clazz.isInstance(c))
          list.add((T) c);
  }

  public List<T> getList() {
    return list;
  }

  /** Iterates the matching children; next() returns null when there is none left. */
  public Iterator<T> iterator() {
    final Iterator<T> it = list.iterator();
    return new Iterator<T>() {
      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public T next() {
        try {
          return it.next();
        } catch (NoSuchElementException e) {
          return null;
        }
      }
    };
  }
}
