/* Stand-in for the maker's ID generator error (com.lanbelor.generalpurpose); written from the callers. */
package com.lanbelor.generalpurpose.utils.id;

/** An ID could not be generated. */
public class IDGeneratorException extends Exception {

  private static final long serialVersionUID = 1L;
}
