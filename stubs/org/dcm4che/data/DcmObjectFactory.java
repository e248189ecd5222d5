/* Stand-in for dcm4che 1.x (org.dcm4che.data.DcmObjectFactory, not on Maven Central): makes data sets. */
package org.dcm4che.data;

import org.dcm4cheri.data.DatasetImpl;

public class DcmObjectFactory {

  private static final DcmObjectFactory INSTANCE = new DcmObjectFactory();

  public static DcmObjectFactory getInstance() {
    return INSTANCE;
  }

  public Dataset newDataset() {
    return new DatasetImpl();
  }
}
