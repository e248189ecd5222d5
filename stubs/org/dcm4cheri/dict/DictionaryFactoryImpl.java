/* Stand-in for dcm4che 1.x (org.dcm4cheri.dict.DictionaryFactoryImpl, not on Maven Central): the UID dictionary of
 * the storage SOP classes and transfer syntaxes. */
package org.dcm4cheri.dict;

import java.util.HashMap;
import java.util.Map;

import org.dcm4che.dict.DictionaryFactory;
import org.dcm4che.dict.UIDDictionary;

public class DictionaryFactoryImpl extends DictionaryFactory {

  private static final Map<String, String> NAMES = new HashMap<String, String>();
  static {
    String[] uidNames = { "1.2.840.10008.1.2", "Implicit VR Little Endian", "1.2.840.10008.1.2.1", "Explicit VR Little Endian",
        "1.2.840.10008.5.1.4.1.1.1", "Computed Radiography Image Storage", "1.2.840.10008.5.1.4.1.1.2", "CT Image Storage",
        "1.2.840.10008.5.1.4.1.1.4", "MR Image Storage", "1.2.840.10008.5.1.4.1.1.6.1", "Ultrasound Image Storage",
        "1.2.840.10008.5.1.4.1.1.7", "Secondary Capture Image Storage", "1.2.840.10008.5.1.4.1.1.1.2",
        "Digital Mammography X-Ray Image Storage - For Presentation", "1.2.840.10008.5.1.4.1.1.88.11", "Basic Text SR Storage",
        "1.2.840.10008.5.1.4.1.1.88.22", "Enhanced SR Storage", "1.2.840.10008.5.1.4.1.1.88.33", "Comprehensive SR Storage",
        "1.2.840.10008.5.1.4.1.1.88.59", "Key Object Selection Document Storage", "1.2.840.10008.5.1.4.1.1.104.1",
        "Encapsulated PDF Storage" };
    for (int i = 0; i < uidNames.length; i += 2)
      NAMES.put(uidNames[i], uidNames[i + 1]);
  }

  @Override
  public UIDDictionary getDefaultUIDDictionary() {
    // Only the UIDs listed above resolve, while the dcm4che 1.x dictionary covers the UIDs of the
    // standard.
    return uid -> NAMES.containsKey(uid) ? new UIDDictionary.Entry(NAMES.get(uid)) : null;
  }
}
