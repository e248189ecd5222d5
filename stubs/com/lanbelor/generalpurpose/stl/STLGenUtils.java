/* Stand-in for the maker's general purpose logger type (com.lanbelor.generalpurpose.stl); written from the callers. */
package com.lanbelor.generalpurpose.stl;

/** A logger that worker threads report to; the transaction logger (STLSoap) is one. */
public interface STLGenUtils {

  void warn(String msg, Throwable t);

  void debug(String msg);
}
