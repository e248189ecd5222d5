/* Stand-in for the maker's general purpose logger type (com.lanbelor.generalpurpose.stl); written from the callers. */
package com.lanbelor.generalpurpose.stl;

/**
 * A logger that worker threads report to. The XCA handlers cast their thread loggers (STLSoap) to it, so STLSoap has to
 * implement it (STL already has the method).
 */
public interface STLGenUtils {

  void warn(String msg, Throwable t);
}
