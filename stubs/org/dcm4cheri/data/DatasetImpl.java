/* Stand-in for dcm4che 1.x (org.dcm4cheri.data.DatasetImpl, not on Maven Central): the data set of the 1.x API, read
 * and written by the 3.x stand-in (org.dcm4che3.io). */
package org.dcm4cheri.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.FileFormat;
import org.dcm4che.data.FileMetaInfo;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;

public class DatasetImpl implements Dataset {

  private Attributes attrs;
  private Attributes fmi;

  public DatasetImpl() {
    this(new Attributes());
  }

  private DatasetImpl(Attributes attrs) {
    this.attrs = attrs;
  }

  @Override
  public void readFile(InputStream in, FileFormat format, int stopTag) throws IOException {
    // The format argument is ignored, and the file meta information is detected from the stream,
    // where dcm4che 1.x reads according to the given FileFormat.
    DicomInputStream dis = new DicomInputStream(in);
    fmi = dis.readFileMetaInformation();
    if (fmi == null)
      fmi = new Attributes();
    if (fmi.getString(Tag.TransferSyntaxUID) == null)
      fmi.setString(Tag.TransferSyntaxUID, org.dcm4che3.data.VR.UI, dis.getTransferSyntax());
    attrs = dis.readDataset(stopTag);
  }

  /** writes the file meta information read (or made from the data set) with the transfer syntax, then the data set */
  @Override
  public void writeFile(OutputStream out, DcmEncodeParam param) throws IOException {
    Attributes meta = fmi != null ? fmi : attrs.createFileMetaInformation(param.transferSyntaxUID);
    meta.setString(Tag.TransferSyntaxUID, org.dcm4che3.data.VR.UI, param.transferSyntaxUID);
    DicomOutputStream dos = new DicomOutputStream(out, param.transferSyntaxUID);
    dos.writeDataset(meta, attrs);
    dos.finish();
  }

  @Override
  public FileMetaInfo getFileMetaInfo() {
    return fmi == null ? null : () -> fmi.getString(Tag.TransferSyntaxUID);
  }

  @Override
  public DcmElement get(int tag) {
    return attrs.contains(tag) ? new Element(tag) : null;
  }

  @Override
  public DcmElement remove(int tag) {
    DcmElement e = get(tag);
    attrs.remove(tag);
    return e;
  }

  @Override
  public String getString(int tag) {
    return attrs.getString(tag);
  }

  @Override
  public Date getDateTime(int dateTag, int timeTag) {
    String d = attrs.getString(dateTag);
    if (d == null)
      return null;
    String t = attrs.getString(timeTag);
    t = t == null ? "000000" : (t.split("\\.")[0] + "000000").substring(0, 6);
    try {
      return new SimpleDateFormat("yyyyMMddHHmmss").parse(d.replace(".", "") + t);
    } catch (ParseException e) {
      return null;
    }
  }

  private class Element implements DcmElement {
    private final int tag;

    Element(int tag) {
      this.tag = tag;
    }

    @Override
    public int vm() {
      Sequence s = attrs.getSequence(tag);
      String[] v = s == null ? attrs.getStrings(tag) : null;
      return s != null ? s.size() : v == null ? 0 : v.length;
    }

    @Override
    public int countItems() {
      Sequence s = attrs.getSequence(tag);
      return s == null ? 0 : s.size();
    }

    @Override
    public Dataset getItem(int index) {
      return new DatasetImpl(attrs.getSequence(tag).get(index));
    }
  }
}
