/* Stand-in for the maker's JSON library (com.lanbelor.json): a JSON object, handing on to org.json; nested objects
 * and arrays are views of the same tree. */
package com.lanbelor.json;

public class JSONObject {

  final org.json.JSONObject o;

  public JSONObject(String json) {
    this(new org.json.JSONObject(json));
  }

  JSONObject(org.json.JSONObject o) {
    this.o = o;
  }

  static Object wrap(Object v) {
    return v instanceof org.json.JSONObject ? new JSONObject((org.json.JSONObject) v)
        : v instanceof org.json.JSONArray ? new JSONArray((org.json.JSONArray) v) : v;
  }

  public String getString(String key) {
    return o.getString(key);
  }

  public boolean getBoolean(String key) {
    return o.getBoolean(key);
  }

  /** null where the key is missing or holds no object */
  public JSONObject getJSONObject(String key) {
    org.json.JSONObject v = o.optJSONObject(key);
    return v == null ? null : new JSONObject(v);
  }

  /** null where the key is missing or holds no array */
  public JSONArray getJSONArray(String key) {
    org.json.JSONArray v = o.optJSONArray(key);
    return v == null ? null : new JSONArray(v);
  }

  public boolean has(String key) {
    return o.has(key);
  }

  public JSONObject put(String key, String value) {
    o.put(key, value);
    return this;
  }

  @Override
  public String toString() {
    return o.toString();
  }
}
