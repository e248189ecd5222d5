/*
 * Runs C-FIND queries against the DICOM cache over an Association that is opened lazily. find
 * connects on first use when none is open. disconnect only drops the reference, so the next query
 * builds a new Association. queryStudy adds empty return keys for patient and study attributes,
 * and queryInstance sets the study, series and optional SOP UIDs. Both go through find, which logs
 * the match count and turns an empty result into null.
 */
package com.lanbelor.xds.handler.xdsi.dicom;

import com.lanbelor.translog.log.msg.STL;

import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.Association;

/** C-FIND of the DICOM cache: a study, the instances of a series, or one instance (study root). */
public class CFind implements queryI {

  private final String callingAET, calledAET, host;
  private final int port;
  private final String[] cipherSuites, tlsVersion;
  private final KeyManager[] km;
  private final TrustManager[] tm;
  private final STL stl;
  /**
   * Null until connect or the first find; disconnect sets it back to null.
   */
  private Association as;

  public CFind(String callingAET, String calledAET, String host, int port, String[] cipherSuites, String[] tlsVersion, KeyManager[] km, TrustManager[] tm,
      STL stl) {
    this.callingAET = callingAET;
    this.calledAET = calledAET;
    this.host = host;
    this.port = port;
    this.cipherSuites = cipherSuites;
    this.tlsVersion = tlsVersion;
    this.km = km;
    this.tm = tm;
    this.stl = stl;
  }

  @Override
  public void connect() throws Exception {
    as = new Association(callingAET, calledAET, host, port, cipherSuites, tlsVersion, km, tm);
  }

  @Override
  public void disconnect() {
    as = null;
  }

  /** where the queries go, for the log */
  public String getConnectionInfo() {
    return "C-FIND " + callingAET + "->" + calledAET + "@" + host + ":" + port;
  }

  /** the study with the patient and study attributes (besides the given keys) */
  public List<Attributes> queryStudy(String studyUID, Attributes keys) throws Exception {
    // Each listed tag the caller did not supply is added with an empty value, so the answer
    // carries it. For example, keys holding only PatientID gain the other six. The caller's keys
    // object is changed in place.
    for (int t : new int[] { Tag.PatientID, Tag.IssuerOfPatientID, Tag.OtherPatientIDsSequence, Tag.StudyDate, Tag.StudyTime, Tag.StudyDescription,
        Tag.ModalitiesInStudy })
      if (!keys.contains(t))
        keys.setValue(t, Attributes.vrOf(t), new byte[0]);
    keys.setString(Tag.StudyInstanceUID, VR.UI, studyUID);
    return find("STUDY", keys);
  }

  public List<Attributes> queryInstanceBySeriesUID(String studyUID, String serUID, Attributes keys) throws Exception {
    return queryInstance(studyUID, serUID, null, keys);
  }

  public List<Attributes> queryInstance(String studyUID, String serUID, String sopUID, Attributes keys) throws Exception {
    // A null keys gets a fresh set; a given one is changed in place and keeps the UIDs afterwards.
    Attributes k = keys != null ? keys : new Attributes();
    k.setString(Tag.StudyInstanceUID, VR.UI, studyUID);
    k.setString(Tag.SeriesInstanceUID, VR.UI, serUID);
    // Without a SOP UID the query matches every instance of the series, which is what
    // queryInstanceBySeriesUID relies on.
    if (sopUID != null)
      k.setString(Tag.SOPInstanceUID, VR.UI, sopUID);
    return find("IMAGE", k);
  }

  private List<Attributes> find(String level, Attributes keys) throws Exception {
    if (as == null)
      connect();
    List<Attributes> r = as.cfind(level, keys);
    stl.debug(getConnectionInfo() + " " + level + ": " + r.size() + " matches");
    // No match yields null, not an empty list, so callers must test for null.
    return r.isEmpty() ? null : r;
  }
}
