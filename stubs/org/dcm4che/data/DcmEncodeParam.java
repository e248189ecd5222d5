/* Stand-in for dcm4che 1.x (org.dcm4che.data.DcmEncodeParam, not on Maven Central): the transfer syntax a data set is
 * written in. */
package org.dcm4che.data;

public class DcmEncodeParam {

  public final String transferSyntaxUID;

  private DcmEncodeParam(String transferSyntaxUID) {
    this.transferSyntaxUID = transferSyntaxUID;
  }

  public static DcmEncodeParam valueOf(String transferSyntaxUID) {
    return new DcmEncodeParam(transferSyntaxUID);
  }
}
