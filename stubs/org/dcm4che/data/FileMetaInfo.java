/* Stand-in for dcm4che 1.x (org.dcm4che.data.FileMetaInfo, not on Maven Central): the file meta group of a file. */
package org.dcm4che.data;

public interface FileMetaInfo {

  String getTransferSyntaxUID();
}
