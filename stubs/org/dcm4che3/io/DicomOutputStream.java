/* Stand-in for dcm4che 3.x (org.dcm4che3.io.DicomOutputStream, not on Maven Central): writes DICOM elements in
 * explicit or implicit VR little endian (the file meta group always explicit); sequences and items with undefined
 * length. */
package org.dcm4che3.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Transfer syntaxes other than implicit and explicit VR little endian are refused here; dcm4che
 * 3.x also writes others, such as explicit VR big endian and deflated.
 */
public class DicomOutputStream extends FilterOutputStream {

  private boolean explicitVR;

  public DicomOutputStream(OutputStream out, String tsuid) throws IOException {
    super(out);
    switchTransferSyntax(tsuid);
  }

  /** the elements written from now on are in this transfer syntax */
  public void switchTransferSyntax(String tsuid) throws IOException {
    if (!UID.ImplicitVRLittleEndian.equals(tsuid) && !DicomInputStream.isExplicitLittleEndian(tsuid))
      throw new IOException("unsupported transfer syntax " + tsuid);
    this.explicitVR = !UID.ImplicitVRLittleEndian.equals(tsuid);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
  }

  /** A Part 10 file: preamble, "DICM" and the file meta group where fmi is given, then the data set in fmi's
   * transfer syntax. */
  public void writeDataset(Attributes fmi, Attributes dataset) throws IOException {
    if (fmi != null) {
      write(new byte[128]);
      write(new byte[] { 'D', 'I', 'C', 'M' });
      fmi.writeGroupTo(this, Tag.FileMetaInformationGroupLength);
      switchTransferSyntax(fmi.getString(Tag.TransferSyntaxUID));
    }
    dataset.writeTo(this);
  }

  /** an element header; len -1 is the undefined length */
  public void writeHeader(int tag, VR vr, int len) throws IOException {
    short16(tag >>> 16);
    short16(tag);
    if ((tag >>> 16) == 0xFFFE || !explicitVR && (tag >>> 16) != 2) {
      int32(len);
    } else {
      // the VR as its two characters in order
      out.write(vr.code() >> 8);
      out.write(vr.code());
      if (vr.longHeader()) {
        short16(0);
        int32(len);
      } else {
        short16(len);
      }
    }
  }

  /** one element: bytes or a sequence of items */
  public void writeAttribute(int tag, VR vr, Object value) throws IOException {
    if (value instanceof Sequence) {
      writeHeader(tag, VR.SQ, -1);
      for (Attributes item : (Sequence) value) {
        writeHeader(Tag.Item, null, -1);
        item.writeTo(this);
        writeHeader(Tag.ItemDelimitationItem, null, 0);
      }
      writeHeader(Tag.SequenceDelimitationItem, null, 0);
    } else {
      byte[] b = (byte[]) value;
      writeHeader(tag, vr, b.length);
      write(b);
    }
  }

  public void finish() throws IOException {
    flush();
  }

  private void short16(int v) throws IOException {
    out.write(v);
    out.write(v >> 8);
  }

  private void int32(int v) throws IOException {
    short16(v);
    short16(v >> 16);
  }
}
