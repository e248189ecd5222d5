/* Stand-in for the maker's JSON library (com.lanbelor.json): a JSON error. */
package com.lanbelor.json;

public class JSONException extends Exception {

  private static final long serialVersionUID = 1L;

  public JSONException(String message) {
    super(message);
  }
}
