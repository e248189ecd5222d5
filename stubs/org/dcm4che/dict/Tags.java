/* Stand-in for dcm4che 1.x (org.dcm4che.dict.Tags, not on Maven Central): the tags the callers name, and tags as
 * "(gggg,eeee)" text. */
package org.dcm4che.dict;

public class Tags {
  public static final int SOPClassUID = 0x00080016;
  public static final int StudyDate = 0x00080020;
  public static final int StudyTime = 0x00080030;
  public static final int Modality = 0x00080060;
  public static final int CodeValue = 0x00080100;
  public static final int AnatomicRegionSeq = 0x00082218;
  public static final int StudyInstanceUID = 0x0020000D;
  public static final int PixelData = 0x7FE00010;

  /** "(gggg,eeee)" to the tag */
  public static int valueOf(String s) {
    String t = s.trim();
    if (t.length() != 11 || t.charAt(0) != '(' || t.charAt(5) != ',' || t.charAt(10) != ')')
      throw new IllegalArgumentException(s);
    return Integer.parseInt(t.substring(1, 5), 16) << 16 | Integer.parseInt(t.substring(6, 10), 16);
  }

  public static String toString(int tag) {
    return String.format("(%04X,%04X)", tag >>> 16, tag & 0xffff);
  }
}
