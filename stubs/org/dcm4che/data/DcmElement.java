/* Stand-in for dcm4che 1.x (org.dcm4che.data.DcmElement, not on Maven Central): one element of a data set. */
package org.dcm4che.data;

public interface DcmElement {

  /** the number of values; of a sequence, the number of items */
  int vm();

  int countItems();

  Dataset getItem(int index);
}
