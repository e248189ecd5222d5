/*
 * Holds one DICOM instance in memory, read from a multipart part by parseInputDataTillSeriesUID.
 * That call must come first, because every other method uses the file meta information and data
 * set it fills in. The getters read UIDs from the data set, and setUIDs and
 * copyPatID2OtherPatIdSeqeuence change it in place. getManupulatedDicomObjectAsStream then writes
 * it out with fresh file meta information, in the syntax getTransferSyntax chooses.
 */
package com.lanbelor.xds.handler.xdsi.impl;

import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.susi.soap.MyMimeBodyPartInputStream;
import com.lanbelor.translog.log.msg.STL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;

/**
 * One DICOM instance of a multipart stream (the part the stream stands in), read and changed before it goes to the
 * cache and the caller: UIDs, patient ids. It is written in its own transfer syntax where that is one of those asked
 * for (or none is asked for), else in the other uncompressed little endian syntax where that is asked for.
 */
public class DicomInstanceManibulator {

  private final List<String> transferSyntaxUIDs;
  private Attributes fmi;
  private Attributes attrs;

  public DicomInstanceManibulator(List<String> transferSyntaxUIDs) {
    this.transferSyntaxUIDs = transferSyntaxUIDs;
  }

  /** reads the instance (the whole part) */
  public void parseInputDataTillSeriesUID(MyMimeBodyPartInputStream mimebin, STL stl) throws Exception {
    // The whole part is buffered in memory before parsing.
    DicomInputStream din = new DicomInputStream(new ByteArrayInputStream(mimebin.readAllBytes()));
    fmi = din.readFileMetaInformation();
    attrs = din.readDataset(-1);
    // An instance without file meta information or a series UID is rejected here, so later calls
    // can rely on both.
    if (fmi == null || attrs.getString(Tag.SeriesInstanceUID) == null)
      throw new IOException("no DICOM instance with a series in the part");
    stl.debug("instance " + attrs.getString(Tag.SOPInstanceUID) + " read, transfer syntax " + fmi.getString(Tag.TransferSyntaxUID));
  }

  public void setUIDs(MyMimeBodyPartInputStream mimebin, String styUID, String serUID, String sopUID, STL stl) {
    // Only the data set changes here; the file meta information read earlier still holds the old
    // SOP UID, and the written file gets new meta information built from the data set.
    attrs.setString(Tag.StudyInstanceUID, VR.UI, styUID);
    attrs.setString(Tag.SeriesInstanceUID, VR.UI, serUID);
    attrs.setString(Tag.SOPInstanceUID, VR.UI, sopUID);
  }

  public String getStudyUID(MyMimeBodyPartInputStream mimebin, STL stl) {
    return attrs.getString(Tag.StudyInstanceUID);
  }

  public String getSeriesInstanceUID(MyMimeBodyPartInputStream mimebin, STL stl) {
    return attrs.getString(Tag.SeriesInstanceUID);
  }

  public String getSOPInstanceUID(MyMimeBodyPartInputStream mimebin, STL stl) {
    return attrs.getString(Tag.SOPInstanceUID);
  }

  public String getSopClass(MyMimeBodyPartInputStream mimebin, STL stl) {
    return attrs.getString(Tag.SOPClassUID);
  }

  /** the patient id (with its issuer) as one more item of the other patient ids */
  public void copyPatID2OtherPatIdSeqeuence(MyMimeBodyPartInputStream mimebin, STL stl) {
    String pid = attrs.getString(Tag.PatientID);
    if (pid == null)
      return;
    // A missing sequence is created and an existing one gets the item appended, so calling this
    // twice adds the same patient id twice.
    Sequence seq = attrs.getSequence(Tag.OtherPatientIDsSequence);
    if (seq == null)
      seq = attrs.newSequence(Tag.OtherPatientIDsSequence, 1);
    Attributes item = new Attributes();
    item.setString(Tag.PatientID, VR.LO, pid);
    if (attrs.getString(Tag.IssuerOfPatientID) != null)
      item.setString(Tag.IssuerOfPatientID, VR.LO, attrs.getString(Tag.IssuerOfPatientID));
    seq.add(item);
    stl.debug("patient id " + pid + " copied to the other patient ids");
  }

  /** the data set, to be changed in place */
  public Attributes getDicomAttributesTillStyUID(MyMimeBodyPartInputStream mimebin, STL stl) {
    return attrs;
  }

  /** the transfer syntax the instance is written in */
  public String getTransferSyntax(InputStream bin, STL stl) {
    String ts = fmi.getString(Tag.TransferSyntaxUID);
    if (transferSyntaxUIDs == null || transferSyntaxUIDs.isEmpty() || transferSyntaxUIDs.contains(ts))
      return ts;
    // Only an uncompressed little endian instance can switch, from explicit to implicit or back,
    // when the other one is asked for. An explicit instance with [implicit] asked for gives
    // implicit; a compressed instance with an uncompressed list keeps its own syntax.
    for (String other : new String[] { UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian })
      if ((UID.ExplicitVRLittleEndian.equals(ts) || UID.ImplicitVRLittleEndian.equals(ts)) && transferSyntaxUIDs.contains(other))
        return other;
    return ts;
  }

  /** the changed instance as a DICOM file */
  public InputStream getManupulatedDicomObjectAsStream(MyMimeBodyPartInputStream mimebin, STL stl) throws IOException {
    String ts = getTransferSyntax(null, stl);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Explicit VR little endian covers the meta header; writeDataset then writes the data set in
    // the syntax named in the new meta information.
    DicomOutputStream dout = new DicomOutputStream(out, UID.ExplicitVRLittleEndian);
    dout.writeDataset(attrs.createFileMetaInformation(ts), attrs);
    dout.finish();
    return new ByteArrayInputStream(out.toByteArray());
  }

  /** the import status of the instance's study gets its description */
  public void createAndSetStatusInfo(MyMimeBodyPartInputStream mimebin, SusiHttpTransactionInstance trans, STL stl) {
    // The study UID from the data set chooses which import status entry is updated.
    StatusInfo.getInstance().updateStudyDesc(attrs.getString(Tag.StudyInstanceUID), trans, ComputeDiff.createStudyInfo(attrs, stl));
  }
}
