/* Stand-in for dcm4che 1.x (org.dcm4che.dict.UIDDictionary, not on Maven Central): the names of UIDs. */
package org.dcm4che.dict;

public interface UIDDictionary {

  /** the entry of the UID, null where the dictionary does not know it */
  Entry lookup(String uid);

  class Entry {
    public final String name;

    public Entry(String name) {
      this.name = name;
    }
  }
}
