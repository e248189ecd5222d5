/* Stand-in for dcm4che 3.x (org.dcm4che3.data.Attributes, not on Maven Central): a DICOM data set, its elements by
 * tag in tag order, each value the encoded bytes (little endian) or a Sequence. */
package org.dcm4che3.data;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.dcm4che3.io.DicomOutputStream;

public class Attributes {

  private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();
  static {
    for (Field f : Tag.class.getFields())
      if (f.getType() == int.class)
        try {
          NAMES.put(f.getInt(null), f.getName());
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
  }

  private final TreeMap<Integer, Object[]> elements = new TreeMap<Integer, Object[]>(Integer::compareUnsigned);

  public Attributes() {
  }

  /** the VR of a tag where the encoding does not name it (implicit VR), from the keyword of the tag */
  public static VR vrOf(int tag) {
    // The VR is guessed from the tag's keyword and a few named tags in this stub, unlike dcm4che,
    // which takes it from its element dictionary.
    String n = NAMES.get(tag);
    if (n == null)
      return (tag & 0xffff) == 0 ? VR.UL : VR.UN;
    if (n.endsWith("Sequence"))
      return VR.SQ;
    if (n.endsWith("UID"))
      return VR.UI;
    if (n.endsWith("Date"))
      return VR.DA;
    if (n.endsWith("Time"))
      return VR.TM;
    if (n.equals("AccessionNumber") || n.startsWith("Cod") && !n.equals("CodeMeaning"))
      return VR.SH;
    if (n.endsWith("ID") || n.equals("CodeMeaning"))
      return VR.LO;
    if (n.endsWith("Name") && !n.startsWith("Institution"))
      return VR.PN;
    if ((tag >>> 16) == 0x0028 && tag != Tag.PhotometricInterpretation)
      return VR.US;
    if (tag == Tag.PixelData)
      return VR.OW;
    return n.endsWith("Number") ? VR.IS : n.endsWith("Description") || n.equals("InstitutionName") ? VR.LO : VR.CS;
  }

  public int[] tags() {
    int[] t = new int[elements.size()];
    int i = 0;
    for (Integer k : elements.keySet())
      t[i++] = k;
    return t;
  }

  public boolean contains(int tag) {
    return elements.containsKey(tag);
  }

  public VR getVR(int tag) {
    Object[] e = elements.get(tag);
    return e == null ? null : (VR) e[0];
  }

  /** the value: encoded bytes or a Sequence, null where the element is missing */
  public Object getValue(int tag) {
    Object[] e = elements.get(tag);
    return e == null ? null : e[1];
  }

  public Object setValue(int tag, VR vr, Object value) {
    Object[] old = elements.put(tag, new Object[] { vr, value });
    return old == null ? null : old[1];
  }

  public Object remove(int tag) {
    Object[] old = elements.remove(tag);
    return old == null ? null : old[1];
  }

  /** the first value as text, null where the element is missing or empty */
  public String getString(int tag) {
    String[] s = getStrings(tag);
    return s == null || s.length == 0 || s[0].isEmpty() ? null : s[0];
  }

  /** a DA or TM value (in the default time zone), or null */
  public java.util.Date getDate(int tag) {
    String v = getString(tag);
    if (v == null)
      return null;
    try {
      String t = v.trim().replace(":", "");
      return getVR(tag) == VR.TM ? new java.text.SimpleDateFormat("HHmmss").parse((t + "000000").substring(0, 6))
          : new java.text.SimpleDateFormat("yyyyMMdd").parse(t.replace("-", ""));
    } catch (java.text.ParseException e) {
      return null;
    }
  }

  /** the date of a date and time tag pair (date tag in the upper half) with the time of day of the other, or null */
  public java.util.Date getDate(long dateAndTimeTag) {
    String d = getString((int) (dateAndTimeTag >>> 32)), t = getString((int) dateAndTimeTag);
    try {
      return d == null || t == null ? null
          : new java.text.SimpleDateFormat("yyyyMMddHHmmss").parse(d.trim().replace("-", "") + (t.trim().replace(":", "") + "000000").substring(0, 6));
    } catch (java.text.ParseException e) {
      return null;
    }
  }

  /** all values as text; binary values (US, UL, SS, SL) as numbers */
  public String[] getStrings(int tag) {
    Object[] e = elements.get(tag);
    if (e == null || !(e[1] instanceof byte[]))
      return null;
    VR vr = (VR) e[0];
    byte[] b = (byte[]) e[1];
    if (vr == VR.US || vr == VR.SS || vr == VR.UL || vr == VR.SL) {
      int size = vr == VR.US || vr == VR.SS ? 2 : 4;
      String[] s = new String[b.length / size];
      for (int i = 0; i < s.length; i++) {
        long v = b[i * size] & 0xff | (b[i * size + 1] & 0xff) << 8;
        if (size == 4)
          v |= (long) (b[i * size + 2] & 0xff) << 16 | (long) (b[i * size + 3] & 0xff) << 24;
        else if (vr == VR.SS)
          v = (short) v;
        s[i] = String.valueOf(vr == VR.SL ? (int) v : v);
      }
      return s;
    }
    if (!vr.isText() && vr != VR.UN)
      return null;
    // Text is always decoded as UTF-8 in this stub, unlike dcm4che, which decodes by the data
    // set's Specific Character Set.
    String s = new String(b, StandardCharsets.UTF_8).replaceAll("[\\s\\x00]+$", "");
    return vr == VR.LT || vr == VR.ST || vr == VR.UT ? new String[] { s } : s.split("\\\\", -1);
  }

  /** sets text values (joined with '\'), padded to even length */
  public Object setString(int tag, VR vr, String... values) {
    String s = String.join("\\", values);
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    if (b.length % 2 != 0) {
      byte[] p = new byte[b.length + 1];
      System.arraycopy(b, 0, p, 0, b.length);
      p[b.length] = (byte) (vr == VR.UI ? 0 : ' ');
      b = p;
    }
    return setValue(tag, vr, b);
  }

  /** sets unsigned short (US) values */
  public Object setInt(int tag, VR vr, int... values) {
    // Each value takes two bytes whatever the VR in this stub, unlike dcm4che, which encodes by
    // the VR, e.g. four bytes for UL or SL.
    byte[] b = new byte[values.length * 2];
    for (int i = 0; i < values.length; i++) {
      b[2 * i] = (byte) values[i];
      b[2 * i + 1] = (byte) (values[i] >> 8);
    }
    return setValue(tag, vr, b);
  }

  public Sequence getSequence(int tag) {
    Object v = getValue(tag);
    return v instanceof Sequence ? (Sequence) v : null;
  }

  public Sequence newSequence(int tag, int initialCapacity) {
    Sequence s = new Sequence();
    setValue(tag, VR.SQ, s);
    return s;
  }

  /** the file meta information of this data set (its SOP class and instance) in the transfer syntax */
  public Attributes createFileMetaInformation(String tsuid) {
    Attributes fmi = new Attributes();
    fmi.setValue(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
    fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, getString(Tag.SOPClassUID));
    fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, getString(Tag.SOPInstanceUID));
    fmi.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
    // This stub sets a fixed implementation class UID and no implementation version name, unlike
    // dcm4che, which sets both from its own implementation.
    fmi.setString(Tag.ImplementationClassUID, VR.UI, "1.2.40.0.34.99.9.3");
    return fmi;
  }

  /** Writes the elements of this group (explicit VR little endian) after their group length element. */
  public void writeGroupTo(DicomOutputStream out, int groupLengthTag) throws IOException {
    int len = 0;
    for (Map.Entry<Integer, Object[]> e : elements.entrySet())
      if (e.getKey() != groupLengthTag)
        len += (((VR) e.getValue()[0]).longHeader() ? 12 : 8) + ((byte[]) e.getValue()[1]).length;
    out.writeHeader(groupLengthTag, VR.UL, 4);
    out.write(new byte[] { (byte) len, (byte) (len >> 8), (byte) (len >> 16), (byte) (len >> 24) });
    for (Map.Entry<Integer, Object[]> e : elements.entrySet())
      if (e.getKey() != groupLengthTag)
        out.writeAttribute(e.getKey(), (VR) e.getValue()[0], e.getValue()[1]);
  }

  /** Writes every element in the transfer syntax of the stream. */
  public void writeTo(DicomOutputStream out) throws IOException {
    for (Map.Entry<Integer, Object[]> e : elements.entrySet())
      out.writeAttribute(e.getKey(), (VR) e.getValue()[0], e.getValue()[1]);
  }

  @Override
  public String toString() {
    return toString("");
  }

  private String toString(String indent) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<Integer, Object[]> e : elements.entrySet()) {
      int t = e.getKey();
      sb.append(indent).append(String.format("(%04X,%04X) ", t >>> 16, t & 0xffff)).append(e.getValue()[0]).append(' ');
      if (e.getValue()[1] instanceof Sequence) {
        Sequence s = (Sequence) e.getValue()[1];
        sb.append(s.size()).append(" items ").append(NAMES.getOrDefault(t, "")).append('\n');
        for (Attributes item : s)
          sb.append(indent).append("  >item\n").append(item.toString(indent + "  >"));
      } else {
        String[] v = getStrings(t);
        sb.append('[').append(v == null ? ((byte[]) e.getValue()[1]).length + " bytes" : String.join("\\", v)).append("] ")
            .append(NAMES.getOrDefault(t, "")).append('\n');
      }
    }
    return sb.toString();
  }
}
