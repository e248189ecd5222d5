/*
 * Builds small DICOM Part 10 test files in memory: two 16 x 16 images of one series and a key
 * object selection document that references both, all with the same patient and study. Each
 * builder fills an Attributes set on top of patientStudy and passes it to file. file writes the
 * preamble, prefix, meta group and data set itself through elements, header and le. The UID
 * constants all derive from STUDY, so the references inside the KOS always match the images. Other
 * tests read these constants to find the instances that write puts on disk.
 */
package com.lanbelor.xds.registry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Two small images of one series (explicit and implicit VR little endian) and a key object selection document (KOS)
 * referencing them, as standard Part 10 files encoded byte by byte here. main writes them into the folder given (img1.dcm,
 * img2.dcm, kos.dcm).
 */
public final class DicomSamples {

  /**
   * STUDY is the root of every UID here. The images sit under SERIES (STUDY + ".1"), while the KOS
   * gets its own series STUDY + ".2" in kos and the instance UID STUDY + ".2.1", so it is never
   * part of the image series.
   */
  static final String STUDY = "1.2.40.0.34.99.9.1";
  static final String SERIES = STUDY + ".1";
  static final String IMG1 = SERIES + ".1";
  static final String IMG2 = SERIES + ".2";
  static final String KOS = STUDY + ".2.1";

  /**
   * Image 1 is written in explicit VR and image 2 in implicit VR, so a reader of the folder has to
   * handle both encodings. The KOS is written without the top-level series sequence.
   */
  static void write(File folder) throws Exception {
    folder.mkdirs();
    Files.write(new File(folder, "img1.dcm").toPath(), image(IMG1, 1, UID.ExplicitVRLittleEndian));
    Files.write(new File(folder, "img2.dcm").toPath(), image(IMG2, 2, UID.ImplicitVRLittleEndian));
    Files.write(new File(folder, "kos.dcm").toPath(), kos(false, UID.ExplicitVRLittleEndian));
  }

  public static void main(String[] args) throws Exception {
    write(new File(args[0]));
  }

  private static Attributes patientStudy(String sopClass, String sop, String modality) {
    Attributes a = new Attributes();
    a.setString(Tag.SOPClassUID, VR.UI, sopClass);
    a.setString(Tag.SOPInstanceUID, VR.UI, sop);
    a.setString(Tag.StudyDate, VR.DA, "20240102");
    a.setString(Tag.StudyTime, VR.TM, "030405");
    a.setString(Tag.Modality, VR.CS, modality);
    a.setString(Tag.PatientName, VR.PN, "Muster^Max");
    a.setString(Tag.PatientID, VR.LO, "4711");
    a.setString(Tag.StudyInstanceUID, VR.UI, STUDY);
    return a;
  }

  /** a 16 x 16 grey ramp, 8 bits */
  static byte[] image(String sop, int number, String tsuid) throws Exception {
    // Both images use the secondary capture class. kos names the same class in its references, so
    // changing one means changing the other.
    Attributes a = patientStudy(UID.SecondaryCaptureImageStorage, sop, "OT");
    a.setString(Tag.SeriesInstanceUID, VR.UI, SERIES);
    a.setString(Tag.InstanceNumber, VR.IS, String.valueOf(number));
    a.setInt(Tag.SamplesPerPixel, VR.US, 1);
    a.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
    a.setInt(Tag.Rows, VR.US, 16);
    a.setInt(Tag.Columns, VR.US, 16);
    a.setInt(Tag.BitsAllocated, VR.US, 8);
    a.setInt(Tag.BitsStored, VR.US, 8);
    a.setInt(Tag.HighBit, VR.US, 7);
    a.setInt(Tag.PixelRepresentation, VR.US, 0);
    // Each pixel is i * number cut to a byte. Image 1 is a plain 0..255 ramp. Image 2 wraps: i =
    // 128 gives 256, which is stored as 0. So the two images carry different pixels as well as
    // different InstanceNumber values.
    byte[] pixels = new byte[256];
    for (int i = 0; i < pixels.length; i++)
      pixels[i] = (byte) (i * number);
    // 256 bytes is an even length, so the OW value needs no padding.
    a.setValue(Tag.PixelData, VR.OW, pixels);
    return file(a, tsuid);
  }

  /**
   * the KOS: both images in the evidence of the study, with the attributes the cleaning handlers remove; with
   * seriesAtTop the series item also as top-level Referenced Series Sequence; in the transfer syntax
   */
  static byte[] kos(boolean seriesAtTop, String tsuid) throws Exception {
    Attributes a = patientStudy(UID.KeyObjectSelectionDocumentStorage, KOS, "KO");
    a.setString(Tag.SeriesInstanceUID, VR.UI, STUDY + ".2");
    // Each of these three sequences holds exactly one code item built by code, all under the
    // scheme designator DCM.
    a.newSequence(Tag.ProcedureCodeSequence, 1).add(code("RPID1", "Thorax"));
    a.newSequence(Tag.AnatomicRegionSequence, 1).add(code("T-D3000", "Chest"));
    a.newSequence(Tag.ConceptNameCodeSequence, 1).add(code("113000", "Of Interest"));
    Attributes study = new Attributes();
    study.setString(Tag.StudyInstanceUID, VR.UI, STUDY);
    study.setString(Tag.StudyDescription, VR.LO, "Thorax");
    Attributes series = new Attributes();
    series.setString(Tag.Modality, VR.CS, "OT");
    series.setString(Tag.SeriesDescription, VR.LO, "Images");
    series.setString(Tag.SeriesNumber, VR.IS, "1");
    series.setString(Tag.SeriesInstanceUID, VR.UI, SERIES);
    // Both images are listed with the same class UID that image uses, in the order IMG1 then IMG2.
    Sequence refs = series.newSequence(Tag.ReferencedSOPSequence, 2);
    for (String sop : new String[] { IMG1, IMG2 }) {
      Attributes r = new Attributes();
      r.setString(Tag.ReferencedSOPClassUID, VR.UI, UID.SecondaryCaptureImageStorage);
      r.setString(Tag.ReferencedSOPInstanceUID, VR.UI, sop);
      refs.add(r);
    }
    study.newSequence(Tag.ReferencedSeriesSequence, 1).add(series);
    // With seriesAtTop, the series Attributes built above is added a second time, here as a
    // top-level Referenced Series Sequence item.
    if (seriesAtTop)
      a.newSequence(Tag.ReferencedSeriesSequence, 1).add(series);
    a.newSequence(Tag.CurrentRequestedProcedureEvidenceSequence, 1).add(study);
    return file(a, tsuid);
  }

  private static Attributes code(String value, String meaning) {
    Attributes c = new Attributes();
    c.setString(Tag.CodeValue, VR.SH, value);
    c.setString(Tag.CodingSchemeDesignator, VR.SH, "DCM");
    c.setString(Tag.CodeMeaning, VR.LO, meaning);
    return c;
  }

  /**
   * Part 10 bytes encoded here, not by the stand-in's writer: preamble, "DICM", the file meta group (explicit VR) after
   * its group length, then the data set in the transfer syntax (little endian); sequences and items of undefined length
   */
  private static byte[] file(Attributes a, String tsuid) {
    // The meta group goes into its own buffer first, because its byte count must be written before
    // it as the group length value. The meta group is always explicit VR.
    ByteArrayOutputStream meta = new ByteArrayOutputStream();
    elements(meta, a.createFileMetaInformation(tsuid), true);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // A 128-byte preamble of zeros comes before the "DICM" prefix.
    b.writeBytes(new byte[128]);
    b.writeBytes("DICM".getBytes(StandardCharsets.US_ASCII));
    header(b, Tag.FileMetaInformationGroupLength, VR.UL, 4, true);
    b.writeBytes(le(meta.size(), 4));
    b.writeBytes(meta.toByteArray());
    // Only the implicit VR little endian UID selects implicit VR. Every other transfer syntax UID
    // gets explicit VR, and le always writes little endian.
    elements(b, a, !UID.ImplicitVRLittleEndian.equals(tsuid));
    return b.toByteArray();
  }

  /**
   * Walks the tags in the order tags() returns them. Sequence values are written recursively, and
   * each item inherits the explicit/implicit choice of its parent. Every non-sequence value must
   * already be held as byte[], otherwise the cast below throws.
   */
  private static void elements(ByteArrayOutputStream b, Attributes a, boolean explicitVR) {
    for (int tag : a.tags()) {
      if (a.getValue(tag) instanceof Sequence items) {
        // A length of -1 goes through le as FF FF FF FF, the undefined length. Each item is then
        // closed by an item delimiter, and the whole sequence by a sequence delimiter.
        header(b, tag, VR.SQ, -1, explicitVR);
        for (Attributes item : items) {
          header(b, Tag.Item, null, -1, false);
          elements(b, item, explicitVR);
          header(b, Tag.ItemDelimitationItem, null, 0, false);
        }
        header(b, Tag.SequenceDelimitationItem, null, 0, false);
      } else {
        byte[] v = (byte[]) a.getValue(tag);
        header(b, tag, a.getVR(tag), v.length, explicitVR);
        b.writeBytes(v);
      }
    }
  }

  /** group, element; in explicit VR the VR's two characters, then a 2-byte length or 2 zero bytes and a 4-byte length */
  private static void header(ByteArrayOutputStream b, int tag, VR vr, int len, boolean explicitVR) {
    // The group is the top 16 bits and the element the low 16 bits (le keeps only the low bytes).
    // For example, Rows 0x00280010 is written as 28 00 10 00.
    b.writeBytes(le(tag >>> 16, 2));
    b.writeBytes(le(tag, 2));
    // Items and delimiters pass vr null, so they always get the short form of tag plus a 4-byte
    // length, even inside an explicit VR data set.
    if (!explicitVR || vr == null) {
      b.writeBytes(le(len, 4));
      return;
    }
    b.writeBytes(vr.name().getBytes(StandardCharsets.US_ASCII));
    // These VRs take two reserved zero bytes and a 4-byte length. Every other VR writes a 2-byte
    // length directly, so a UI value of 18 bytes becomes "UI" 12 00.
    if (List.of("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV").contains(vr.name())) {
      b.writeBytes(le(0, 2));
      b.writeBytes(le(len, 4));
    } else {
      b.writeBytes(le(len, 2));
    }
  }

  /**
   * Byte i is v shifted right by 8 * i and cut to 8 bits. le(0x10, 2) gives 10 00, and because the
   * shift keeps the sign, le(-1, 4) gives FF FF FF FF.
   */
  private static byte[] le(int v, int size) {
    byte[] b = new byte[size];
    for (int i = 0; i < size; i++)
      b[i] = (byte) (v >> 8 * i);
    return b;
  }
}
