/* Stand-in for dcm4che 1.x (org.dcm4che.data.Dataset, not on Maven Central): a DICOM data set read from and written
 * to Part 10 files. */
package org.dcm4che.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public interface Dataset {

  /** reads the file meta group and the data set up to (not including) stopTag */
  void readFile(InputStream in, FileFormat format, int stopTag) throws IOException;

  void writeFile(OutputStream out, DcmEncodeParam param) throws IOException;

  FileMetaInfo getFileMetaInfo();

  DcmElement get(int tag);

  DcmElement remove(int tag);

  String getString(int tag);

  /** the date of dateTag with the time of timeTag, null without a date */
  Date getDateTime(int dateTag, int timeTag);
}
