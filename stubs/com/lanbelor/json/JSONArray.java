/* Stand-in for the maker's JSON library (com.lanbelor.json): a JSON array, handing on to org.json. */
package com.lanbelor.json;

public class JSONArray {

  final org.json.JSONArray a;

  public JSONArray() {
    this(new org.json.JSONArray());
  }

  public JSONArray(String json) {
    this(new org.json.JSONArray(json));
  }

  JSONArray(org.json.JSONArray a) {
    this.a = a;
  }

  public int length() {
    return a.length();
  }

  /** the value: String, Number, Boolean, JSONObject or JSONArray */
  public Object get(int i) {
    return JSONObject.wrap(a.get(i));
  }

  public String getString(int i) {
    return a.getString(i);
  }

  public int getInt(int i) {
    return a.getInt(i);
  }

  public JSONObject getJSONObject(int i) {
    return new JSONObject(a.getJSONObject(i));
  }

  public JSONArray put(int i, String value) {
    a.put(i, value);
    return this;
  }

  public JSONArray put(JSONObject value) {
    a.put(value.o);
    return this;
  }

  @Override
  public String toString() {
    return a.toString();
  }
}
