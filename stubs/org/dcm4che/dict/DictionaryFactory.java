/* Stand-in for dcm4che 1.x (org.dcm4che.dict.DictionaryFactory, not on Maven Central): gives the dictionaries. */
package org.dcm4che.dict;

import org.dcm4cheri.dict.DictionaryFactoryImpl;

public abstract class DictionaryFactory {

  public static DictionaryFactory getInstance() {
    return new DictionaryFactoryImpl();
  }

  public abstract UIDDictionary getDefaultUIDDictionary();
}
