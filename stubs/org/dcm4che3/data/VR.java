/* Stand-in for dcm4che 3.x (org.dcm4che3.data.VR, not on Maven Central): the DICOM value representations, with the
 * explicit-VR header form (2- or 4-byte length) and whether the value is text. */
package org.dcm4che3.data;

public enum VR {
  AE, AS, AT(false), CS, DA, DS, DT, FL(false), FD(false), IS, LO, LT, OB(true, false), OD(true, false), OF(true, false),
  OL(true, false), OV(true, false), OW(true, false), PN, SH, SL(false), SQ(true, false), SS(false), ST, SV(true, false),
  TM, UC(true, true), UI, UL(false), UN(true, false), UR(true, true), US(false), UT(true, true), UV(true, false);

  private final boolean longHeader;
  private final boolean text;

  VR() {
    this(false, true);
  }

  VR(boolean text) {
    this(false, text);
  }

  VR(boolean longHeader, boolean text) {
    this.longHeader = longHeader;
    this.text = text;
  }

  /** whether explicit VR encoding gives this VR a 4-byte length (after 2 reserved bytes) */
  public boolean longHeader() {
    return longHeader;
  }

  public boolean isText() {
    return text;
  }

  /** the VR of the two header bytes, UN where they name none */
  public static VR valueOf(int code) {
    try {
      return valueOf("" + (char) (code >> 8) + (char) (code & 0xff));
    } catch (IllegalArgumentException e) {
      return UN;
    }
  }

  public int code() {
    return name().charAt(0) << 8 | name().charAt(1);
  }
}
