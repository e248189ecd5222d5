/* Stand-in for dcm4che 1.x (org.dcm4che.data.FileFormat, not on Maven Central): the file formats a data set is read
 * from. */
package org.dcm4che.data;

public enum FileFormat {
  /** Part 10: preamble, "DICM", file meta group, data set */
  DICOM_FILE
}
