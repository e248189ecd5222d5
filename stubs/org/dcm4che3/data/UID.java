/* Stand-in for dcm4che 3.x (org.dcm4che3.data.UID, not on Maven Central): the UIDs the callers name. */
package org.dcm4che3.data;

public class UID {
  public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
  public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
  public static final String SecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7";
  public static final String KeyObjectSelectionDocumentStorage = "1.2.840.10008.5.1.4.1.1.88.59";
}
