/* Stand-in for dcm4che 3.x (org.dcm4che3.io.DicomInputStream, not on Maven Central): reads a DICOM Part 10 file or a
 * bare data set: the file meta group, then explicit or implicit VR little endian elements, sequences and items of
 * defined or undefined length. */
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

public class DicomInputStream extends FilterInputStream {

  private static final int UNDEFINED = -1;

  private Attributes fmi;
  private boolean fmiRead;
  private String tsuid;
  private boolean explicitVR = true;
  private int tag;
  private long pos;

  public DicomInputStream(InputStream in) {
    super(in.markSupported() ? in : new BufferedInputStream(in));
  }

  static boolean isExplicitLittleEndian(String tsuid) {
    // every transfer syntax but implicit VR, explicit VR big endian (1.2.840.10008.1.2.2) and deflate (1.2.840.10008.1.2.1.99)
    return tsuid != null && tsuid.startsWith("1.2.840.10008.1.2.") && !tsuid.equals("1.2.840.10008.1.2.2")
        && !tsuid.equals("1.2.840.10008.1.2.1.99");
  }

  /** the file meta information, null where the stream has none (then the encoding is guessed from the first element) */
  public Attributes readFileMetaInformation() throws IOException {
    if (fmiRead)
      return fmi;
    fmiRead = true;
    byte[] b = new byte[132];
    in.mark(132);
    int n = in.readNBytes(b, 0, 132);
    boolean part10 = n == 132 && b[128] == 'D' && b[129] == 'I' && b[130] == 'C' && b[131] == 'M';
    if (!part10)
      in.reset();
    else
      pos = 132;
    if (part10 || n >= 2 && b[0] == 2 && b[1] == 0) {
      fmi = new Attributes();
      while (peekGroup() == 2) {
        int t = readTag();
        VR vr = readVR();
        int len = vr.longHeader() ? skip2AndU32() : u16();
        fmi.setValue(t, vr, bytes(len));
      }
      tsuid = fmi.getString(Tag.TransferSyntaxUID);
    } else {
      tsuid = n >= 6 && Character.isUpperCase(b[4]) && Character.isUpperCase(b[5]) ? UID.ExplicitVRLittleEndian
          : UID.ImplicitVRLittleEndian;
    }
    // Big endian and deflated transfer syntaxes end in an IOException in this stub, unlike
    // dcm4che, which reads them.
    if (!UID.ImplicitVRLittleEndian.equals(tsuid) && !isExplicitLittleEndian(tsuid))
      throw new IOException("unsupported transfer syntax " + tsuid);
    explicitVR = !UID.ImplicitVRLittleEndian.equals(tsuid);
    return fmi;
  }

  public Attributes getFileMetaInformation() throws IOException {
    return readFileMetaInformation();
  }

  public String getTransferSyntax() {
    return tsuid;
  }

  /** the tag of the element read last: PixelData where reading stopped there */
  public int tag() {
    return tag;
  }

  /** the data set up to (not including) the pixel data, or to its end */
  public Attributes readDatasetUntilPixelData() throws IOException {
    return readDataset(Tag.PixelData);
  }

  /** the data set up to (not including) the element of stopTag, or to its end */
  public Attributes readDataset(int stopTag) throws IOException {
    readFileMetaInformation();
    Attributes a = new Attributes();
    readAttributes(a, UNDEFINED, stopTag);
    return a;
  }

  private void readAttributes(Attributes a, int len, int stopTag) throws IOException {
    long end = len == UNDEFINED ? Long.MAX_VALUE : pos + (len & 0xffffffffL);
    while (pos < end) {
      if (len == UNDEFINED && peekGroup() == -1)
        return;
      int t = readTag();
      tag = t;
      if (t == Tag.ItemDelimitationItem) {
        u32();
        return;
      }
      if (Integer.compareUnsigned(t, stopTag) >= 0 && stopTag != UNDEFINED)
        return;
      VR vr;
      int vlen;
      if (explicitVR) {
        vr = readVR();
        vlen = vr.longHeader() ? skip2AndU32() : u16();
      } else {
        vr = Attributes.vrOf(t);
        vlen = u32();
      }
      if (vr == VR.SQ || vlen == UNDEFINED)
        a.setValue(t, VR.SQ, readSequence(vlen));
      else
        a.setValue(t, vr, bytes(vlen));
    }
  }

  private Sequence readSequence(int len) throws IOException {
    Sequence s = new Sequence();
    long end = len == UNDEFINED ? Long.MAX_VALUE : pos + (len & 0xffffffffL);
    while (pos < end) {
      int t = readTag();
      int ilen = u32();
      if (t == Tag.SequenceDelimitationItem)
        break;
      if (t != Tag.Item)
        throw new IOException(String.format("item expected, found (%04X,%04X)", t >>> 16, t & 0xffff));
      Attributes item = new Attributes();
      readAttributes(item, ilen, UNDEFINED);
      s.add(item);
    }
    return s;
  }

  private int peekGroup() throws IOException {
    in.mark(2);
    int lo = in.read(), hi = in.read();
    in.reset();
    return hi < 0 ? -1 : hi << 8 | lo;
  }

  private int readTag() throws IOException {
    return u16() << 16 | u16();
  }

  /** the VR of an explicit-VR header: its two characters in order */
  private VR readVR() throws IOException {
    byte[] b = bytes(2);
    return VR.valueOf((b[0] & 0xff) << 8 | (b[1] & 0xff));
  }

  private int u16() throws IOException {
    byte[] b = bytes(2);
    return (b[0] & 0xff) | (b[1] & 0xff) << 8;
  }

  private int u32() throws IOException {
    return u16() | u16() << 16;
  }

  private int skip2AndU32() throws IOException {
    u16();
    return u32();
  }

  private byte[] bytes(int n) throws IOException {
    if (n < 0)
      throw new IOException("value too long: " + (n & 0xffffffffL));
    byte[] b = in.readNBytes(n);
    if (b.length < n)
      throw new EOFException("DICOM stream ends inside an element");
    pos += n;
    return b;
  }
}
