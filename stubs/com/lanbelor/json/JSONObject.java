/* Stand-in for the maker's JSON object (com.lanbelor.json); written from the callers, handing on to org.json. */
package com.lanbelor.json;

/** A JSON object parsed from text. */
public class JSONObject extends org.json.JSONObject {

  public JSONObject(String json) {
    super(json);
  }
}
