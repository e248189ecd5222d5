/*
 * Tests the RAD-68 KOS submit handlers. A gateway forwards provide-and-register requests to a
 * registry fixture, and each service wraps one handler. start() configures the registry URL, a DCM
 * code system and five services. Each test sends a KOS through submit(), then checks what the
 * registry kept: the stored DICOM via stored(), which reads straight from the fixture and not
 * through the gateway, or the metadata via reg.getDocument.
 */
package com.lanbelor.xds.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.susi.GatewayTestSupport.Answer;
import com.lanbelor.susi.SusiGateway;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** KOS submissions (RAD-68) through the imaging submit handlers to the stand-in registry. */
class ImagingSubmitTest {

  static final String EXPLICIT = "1.2.840.10008.1.2.1";
  /**
   * This is a referenceIdList value: the study uid followed by the study-id type suffix, spelled
   * with upper-case "UID".
   */
  static final String STUDY_REF = DicomSamples.STUDY + "^^^^urn:ihe:iti:xds:2016:studyInstanceUID";
  static RegistryFixture reg;
  static SusiGateway gw;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    reg = new RegistryFixture();
    // The code system maps modality KO to its display text, and anatomic region T-D3000 to SNOMED
    // code 51185008. The bind test expects these values in the metadata.
    String dcmCodes = "<object key=\"DCMCodes\" class=\"com.lanbelor.valueset.model.cfg.CodeSystemCfg\">"
        + "<object key=\"AcquisitionModality\" class=\"com.lanbelor.valueset.model.cfg.SchemeSetCfg\" scheme=\"1.2.840.10008.2.16.4\" display=\"DCM\">"
        + "<item key=\"KO\" class=\"com.lanbelor.valueset.model.cfg.CodeCfg\" display=\"Key Object Selection\"/></object>"
        + "<object key=\"AnatomicRegion\" class=\"com.lanbelor.valueset.model.cfg.SchemeSetCfg\" scheme=\"2.16.840.1.113883.6.96\" display=\"SNOMED\">"
        + "<item key=\"T-D3000\" code=\"51185008\" class=\"com.lanbelor.valueset.model.cfg.CodeCfg\" display=\"Chest\"/></object></object>";
    // Only /clean is given dcmTags: PatientName, and CodeMeaning nested inside
    // AnatomicRegionSequence. /replace gets its own query URL, which is the same registry.
    gw = GatewayTestSupport.start(dir, "<wse key=\"registry\" url=\"" + reg.url + "\"/>" + dcmCodes
        + RegistryHandlersTest.service("/clean", "<handler key=\"clean\" class=\"com.lanbelor.xds.handler.xdsi.handler.XdsICleanDicomKosTags\""
            + " dcmTags=\"PatientName,AnatomicRegionSequence.CodeMeaning\"/>")
        + RegistryHandlersTest.service("/cleanOld", "<handler key=\"clean\" class=\"com.lanbelor.xds.handler.XdsCleanDicomKosTags\"/>")
        + RegistryHandlersTest.service("/bind", "<handler key=\"bind\" class=\"com.lanbelor.xds.handler.XdsDicomTransformBindData\"/>")
        + RegistryHandlersTest.service("/extend", "<handler key=\"extend\" class=\"com.lanbelor.xds.handler.XdsExtendDicomKOSMetadata\"/>")
        + RegistryHandlersTest.service("/replace", "<handler key=\"replace\" class=\"com.lanbelor.xds.handler.xdsi.handler.XdsIFindReplaceDocumentByStyUID\">"
            + "<wse key=\"query\" url=\"" + reg.url + "\"/></handler>"));
  }

  @AfterAll
  static void stop() throws Exception {
    gw.stop();
    reg.stop();
  }

  /**
   * For example, refIds("a", "b") gives one referenceIdList slot holding two Value elements. With
   * no values it gives a single empty Value.
   */
  static String refIds(String... values) {
    return "<rim:Slot name=\"urn:ihe:iti:xds:2013:referenceIdList\"><rim:ValueList><rim:Value>" + String.join("</rim:Value><rim:Value>", values)
        + "</rim:Value></rim:ValueList></rim:Slot>";
  }

  /** submits the KOS (or other content) as application/dicom document through the gateway's path */
  static Answer submit(String path, String pid, String uuid, String uid, byte[] content, String... refIds) throws Exception {
    String pnr = RegistryFixture.pnr(pid, uuid, uid, refIds.length > 0 ? refIds(refIds) : "", "").replace("mimeType=\"text/xml\"",
        "mimeType=\"application/dicom\"");
    return GatewayTestSupport.postMultipart(gw, path, pnr, Map.of("doc1@example.org", content), "application/dicom");
  }

  /** the document as the registry stored it, its transfer syntax into ts where given */
  static Attributes stored(String uid) throws Exception {
    // An ITI-43 request sent to the fixture directly, so the result shows what the registry stored
    // after the handler ran.
    String rq = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Header>"
        + "<a:Action>urn:ihe:iti:2007:RetrieveDocumentSet</a:Action><a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID></s:Header><s:Body>"
        + "<x:RetrieveDocumentSetRequest xmlns:x=\"urn:ihe:iti:xds-b:2007\"><x:DocumentRequest><x:RepositoryUniqueId>1.2.40.0.34.99.7</x:RepositoryUniqueId>"
        + "<x:DocumentUniqueId>" + uid + "</x:DocumentUniqueId></x:DocumentRequest></x:RetrieveDocumentSetRequest></s:Body></s:Envelope>";
    // retrieveAt requires HTTP 200. The map yields null if the registry returned no document under
    // this uid.
    byte[] b = ImagingRetrieveTest.retrieveAt(reg.url, rq, new StringBuilder()).get(uid);
    try (DicomInputStream in = new DicomInputStream(new ByteArrayInputStream(b))) {
      // The stored bytes must carry file meta information. Reading stops before pixel data, which
      // a KOS does not need.
      assertNotNull(in.readFileMetaInformation());
      return in.readDatasetUntilPixelData();
    }
  }

  static String uid() {
    // Builds a uid under the 2.25 root from 64 random bits. For example, bits 1234 give
    // "2.25.1234".
    return "2.25." + Math.abs(UUID.randomUUID().getMostSignificantBits());
  }

  @Test
  void configuredAndEvidenceTagsAreCleaned() throws Exception {
    String uid = uid(), uuid = "urn:uuid:" + UUID.randomUUID();
    Answer a = submit("/clean", RegistryFixture.patient(), uuid, uid, DicomSamples.kos(false, EXPLICIT), STUDY_REF);
    assertTrue(a.body.contains("ResponseStatusType:Success"), a.body);
    Attributes kos = stored(uid);
    // ProcedureCodeSequence is not in dcmTags, yet it must go, while ReferringPhysicianName must
    // stay.
    assertNull(kos.getValue(Tag.ProcedureCodeSequence));
    assertNull(kos.getValue(Tag.PatientName));
    assertTrue(kos.contains(Tag.ReferringPhysicianName));
    // The dotted dcmTags path removes only CodeMeaning inside the sequence item; CodeValue
    // survives.
    assertNull(kos.getSequence(Tag.AnatomicRegionSequence).get(0).getString(Tag.CodeMeaning));
    assertEquals("T-D3000", kos.getSequence(Tag.AnatomicRegionSequence).get(0).getString(Tag.CodeValue));
    // Descriptive attributes are stripped from the evidence study and series, but both SOP
    // references must remain.
    Attributes study = kos.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence).get(0);
    Attributes series = study.getSequence(Tag.ReferencedSeriesSequence).get(0);
    assertNull(study.getString(Tag.StudyDescription));
    assertNull(series.getString(Tag.Modality));
    assertNull(series.getString(Tag.SeriesDescription));
    assertEquals(2, series.getSequence(Tag.ReferencedSOPSequence).size());
    // The metadata carries the study reference with "Uid" in lower case, although the request used
    // "UID".
    assertTrue(reg.getDocument(uuid).contains(DicomSamples.STUDY + "^^^^urn:ihe:iti:xds:2016:studyInstanceUid"));
  }

  @Test
  void olderHandlerCleansTheTopLevelSeries() throws Exception {
    String uid = uid();
    // kos(true, ...) yields a KOS that also has a top-level ReferencedSeriesSequence. The handler
    // must clear Modality and SeriesNumber there and keep SeriesInstanceUID.
    Answer a = submit("/cleanOld", RegistryFixture.patient(), "urn:uuid:" + UUID.randomUUID(), uid, DicomSamples.kos(true, EXPLICIT));
    assertTrue(a.body.contains("ResponseStatusType:Success"), a.body);
    Attributes kos = stored(uid);
    assertNull(kos.getValue(Tag.ProcedureCodeSequence));
    Attributes series = kos.getSequence(Tag.ReferencedSeriesSequence).get(0);
    assertNull(series.getString(Tag.Modality));
    assertNull(series.getString(Tag.SeriesNumber));
    assertEquals(DicomSamples.SERIES, series.getString(Tag.SeriesInstanceUID));
    // a KOS without top-level series (the usual form) is cleaned too
    uid = uid();
    a = submit("/cleanOld", RegistryFixture.patient(), "urn:uuid:" + UUID.randomUUID(), uid, DicomSamples.kos(false, EXPLICIT));
    assertTrue(a.body.contains("ResponseStatusType:Success"), a.body);
    assertNull(stored(uid).getValue(Tag.ProcedureCodeSequence));
  }

  @Test
  void dicomHeaderValuesGoIntoTheMetadata() throws Exception {
    String uuid = "urn:uuid:" + UUID.randomUUID();
    Answer a = submit("/bind", RegistryFixture.patient(), uuid, uid(), DicomSamples.kos(false, EXPLICIT));
    assertTrue(a.body.contains("ResponseStatusType:Success"), a.body);
    String doc = reg.getDocument(uuid);
    // The literal time is parsed in the JVM's default zone and formatted in UTC. The handler is
    // therefore expected to treat the DICOM study time as local time and write it as UTC.
    java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
    utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
    String studyTime = utc.format(new java.text.SimpleDateFormat("yyyyMMddHHmmss").parse("20240102030405"));
    assertTrue(doc.contains("<rim:Value>" + studyTime + "</rim:Value>"), doc);
    // Besides the time, the metadata must hold the SOP class code and its display name, the study
    // reference, modality KO, and the anatomic code taken from dcmCodes.
    assertTrue(doc.contains("nodeRepresentation=\"1.2.840.10008.5.1.4.1.1.88.59\""), doc);
    assertTrue(doc.contains("Key Object Selection Document Storage"), doc);
    assertTrue(doc.contains(STUDY_REF), doc);
    assertTrue(doc.contains("nodeRepresentation=\"KO\""), doc);
    assertTrue(doc.contains("nodeRepresentation=\"51185008\""), doc);
  }

  @Test
  void readableKosPassesAndOtherContentIsRefused() throws Exception {
    Answer a = submit("/extend", RegistryFixture.patient(), "urn:uuid:" + UUID.randomUUID(), uid(), DicomSamples.kos(false, EXPLICIT));
    assertTrue(a.body.contains("ResponseStatusType:Success"), a.body);
    // Bytes that are not DICOM must make the whole submission fail.
    Answer b = submit("/extend", RegistryFixture.patient(), "urn:uuid:" + UUID.randomUUID(), uid(), "no DICOM at all".getBytes());
    assertTrue(b.body.contains("ResponseStatusType:Failure"), b.body);
  }

  @Test
  void earlierDocumentOfTheStudyIsReplaced() throws Exception {
    // The earlier document carries both the study reference and an own setId in its
    // referenceIdList.
    String pid = RegistryFixture.patient(), setId = "set42^^^^urn:elga:iti:xds:2014:ownDocument_setId";
    String old = reg.submit(pid, uid(), refIds(STUDY_REF, setId));
    String uuid = "urn:uuid:" + UUID.randomUUID();
    // The new KOS names the same study with "Uid" spelling. The handler must still find the
    // earlier document, deprecate it, and copy its setId onto the new entry.
    Answer a = submit("/replace", pid, uuid, uid(), DicomSamples.kos(false, EXPLICIT), STUDY_REF.replace("UID", "Uid"));
    assertTrue(a.body.contains("ResponseStatusType:Success"), a.body);
    assertTrue(reg.getDocument(old).contains("StatusType:Deprecated"));
    assertTrue(reg.getDocument(uuid).contains(setId));
  }

  @Test
  void documentOfAnotherStudyReplacesNothing() throws Exception {
    String pid = RegistryFixture.patient();
    String old = reg.submit(pid, uid(), refIds(STUDY_REF, "set43^^^^urn:elga:iti:xds:2014:ownDocument_setId"));
    // A different study uid must leave the earlier document approved, while the submission itself
    // still succeeds.
    Answer a = submit("/replace", pid, "urn:uuid:" + UUID.randomUUID(), uid(), DicomSamples.kos(false, EXPLICIT), "9.9.9^^^^urn:ihe:iti:xds:2016:studyInstanceUID");
    assertTrue(a.body.contains("ResponseStatusType:Success"), a.body);
    assertFalse(reg.getDocument(old).contains("StatusType:Deprecated"));
  }
}
