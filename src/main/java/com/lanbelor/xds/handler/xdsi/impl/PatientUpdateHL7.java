/*
 * Keeps a cached patient's IDs in step in both directions. The first updatePatientDemographics
 * sends the cache an HL7 v2.5 ADT^A08 whose PID-3 lists the patient's ID and other IDs, each
 * formatted by cx. The message goes framed by MLLP over a plain socket, and the method throws
 * unless the answer accepts it. The second overload copies the cache's ID, issuer and other IDs
 * into the attributes of an instance being imported. Both iterate OtherPatientIDsSequence, so it
 * must not be null.
 */
package com.lanbelor.xds.handler.xdsi.impl;

import com.lanbelor.susi.soap.MyMimeBodyPartInputStream;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * The patient of a study in the cache kept up to date: an HL7 v2 ADT^A08 (update patient information, over MLLP)
 * tells the cache the patient's ids; an imported instance takes the ids of the patient the cache holds.
 */
public class PatientUpdateHL7 {

  public void updatePatientDemographics(String host, int port, ComputeDiff.PatientData patient, XdsTransactionInstance trans) throws IOException {
    String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    StringBuilder ids = new StringBuilder(cx(patient));
    // PID-3 repetitions are joined by '~': ID 123 with issuer A plus ID 9 without an issuer give
    // "123^^^A~9".
    for (ComputeDiff.PatientData other : patient.OtherPatientIDsSequence)
      ids.append('~').append(cx(other));
    String msg = "MSH|^~\\&|SUSIXDS|XDSI|DICOMCACHE|XDSI|" + now + "||ADT^A08^ADT_A01|" + UUID.randomUUID() + "|P|2.5\r" + "EVN|A08|" + now + "\r"
        + "PID|1||" + ids + "\r" + "PV1|1|N\r";
    try (Socket s = new Socket(host, port)) {
      // A cache that stays silent makes the read throw SocketTimeoutException after 30 s.
      s.setSoTimeout(30000);
      OutputStream out = s.getOutputStream();
      // MLLP framing: 0x0b starts the block and 0x1c 0x0d ends it.
      out.write(0x0b);
      out.write(msg.getBytes(StandardCharsets.UTF_8));
      out.write(new byte[] { 0x1c, 0x0d });
      out.flush();
      InputStream in = s.getInputStream();
      StringBuilder ack = new StringBuilder();
      // Reads up to the end-of-block byte or the end of the stream, dropping start-of-block bytes.
      for (int c = in.read(); c != -1 && c != 0x1c; c = in.read())
        if (c != 0x0b)
          ack.append((char) c);
      trans.stl().info("patient update " + ids + " sent to " + host + ":" + port + ", answer: " + ack.toString().replace('\r', '\n'));
      // Only an MSA acknowledgment code of AA or CA counts as accepted; an error or reject code,
      // or an empty answer, throws.
      if (!ack.toString().contains("MSA|AA") && !ack.toString().contains("MSA|CA"))
        throw new IOException("patient update refused: " + ack);
    }
  }

  private static String cx(ComputeDiff.PatientData p) {
    return (p.patientID != null ? p.patientID : "") + (p.issuerOfPatientID != null ? "^^^" + p.issuerOfPatientID : "");
  }

  /** the instance takes the patient ids of the study's patient in the cache (where the cache has the study) */
  public void updatePatientDemographics(MyMimeBodyPartInputStream mimebin, DicomInstanceManibulator manibulator, ComputeDiff.PatientData patient,
      XdsTransactionInstance trans) {
    // Without a cache patient or its ID, the instance is left unchanged.
    if (patient == null || patient.patientID == null)
      return;
    Attributes a = manibulator.getDicomAttributesTillStyUID(mimebin, trans.stl());
    a.setString(Tag.PatientID, VR.LO, patient.patientID);
    // Without a cache issuer the instance's own issuer is removed, so it does not stay paired with
    // the new ID.
    if (patient.issuerOfPatientID != null)
      a.setString(Tag.IssuerOfPatientID, VR.LO, patient.issuerOfPatientID);
    else
      a.remove(Tag.IssuerOfPatientID);
    // An empty list keeps the instance's other IDs; otherwise a new sequence replaces them.
    if (!patient.OtherPatientIDsSequence.isEmpty()) {
      Sequence seq = a.newSequence(Tag.OtherPatientIDsSequence, patient.OtherPatientIDsSequence.size());
      for (ComputeDiff.PatientData other : patient.OtherPatientIDsSequence) {
        Attributes item = new Attributes();
        item.setString(Tag.PatientID, VR.LO, other.patientID);
        if (other.issuerOfPatientID != null)
          item.setString(Tag.IssuerOfPatientID, VR.LO, other.issuerOfPatientID);
        seq.add(item);
      }
    }
    trans.stl().debug("instance takes the cache's patient" + patient);
  }
}
