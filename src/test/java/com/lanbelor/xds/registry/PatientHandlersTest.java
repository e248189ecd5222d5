/*
 * Runs the patient-related registry handlers end to end. start() brings up a RegistryFixture, a
 * PatientStandIn that serves PIX and PDQ from config/patients.txt, an HL7 v2 receiver on a free
 * MLLP port and a SusiGateway whose services chain those handlers before forwarding to the
 * registry or filtering against it. Each test posts a Provide and Register request built by
 * RegistryFixture.pnr to one service path. It then checks the SOAP answer, the registry content
 * through getDocument, the patient table, the received HL7 messages or ProbeHandler.RECORD. All
 * servers and the registry's stored documents are shared by every test in the class and stopped
 * once in stop().
 */
package com.lanbelor.xds.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.standin.Hl7v2ReceiverStandIn;
import com.lanbelor.standin.PatientStandIn;
import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.susi.GatewayTestSupport.Answer;
import com.lanbelor.susi.SusiGateway;
import com.lanbelor.xds.handler.ProbeHandler;

import ca.uhn.hl7v2.util.Terser;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Handlers that check or find the patient, against the PIX/PDQ stand-in with the shipped patient table. */
class PatientHandlersTest {

  static final String II = "com.lanbelor.susi.hl7.client.IIResource";
  /**
   * Patient id that the tests expect config/patients.txt to hold: PIX and PDQ find it, its family
   * name is Muster, its birth date is 19700101 and its id in domain 1.2.40.0.10.1.4.3.1 is
   * 1001010170, as the assertions below check. The ampersands are raw here, and pnr escapes them.
   */
  static final String KNOWN = "4711^^^&1.2.40.0.34.99.4&ISO";
  static RegistryFixture reg;
  static PatientStandIn patients;
  static SusiGateway gw;
  static Hl7v2ReceiverStandIn receiver;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    reg = new RegistryFixture();
    // A relative File resolves against the working directory, so the tests must run from the
    // directory that holds config.
    patients = new PatientStandIn(0, new File("config/patients.txt"), null);
    // start() returns the port the server listens on, and the PIX and PDQ clients below both use
    // this one URL.
    String pix = "http://127.0.0.1:" + patients.start() + "/pix";
    int mllp;
    // ServerSocket(0) lets the operating system pick a free port. The socket is closed at once so
    // that the receiver can bind that port, which is also written into the subscriber
    // configuration.
    try (ServerSocket free = new ServerSocket(0)) {
      mllp = free.getLocalPort();
    }
    receiver = new Hl7v2ReceiverStandIn(mllp, false);
    receiver.start();
    // Template of one ORU subscriber. The four %s are its key, the last part of its device root,
    // the device's assigningAuthorityName and the institution it subscribes to. The
    // assigningAuthorityName is what the notification test reads back as MSH-5-1.
    String subscriber = "<object key=\"%s\" class=\"com.lanbelor.susi.core.resource.SusiResource\"><object key=\"hl7v2Client\""
        + " class=\"com.lanbelor.susi.hl7.v2.client.HL7V2Client\" host=\"127.0.0.1\" port=\"" + mllp + "\"/><object key=\"deviceId\" class=\"" + II
        + "\" root=\"1.2.3.%s\" assigningAuthorityName=\"%s\"/><object key=\"organizationId\" class=\"" + II + "\" root=\"1.2.3\"/>"
        + "<item key=\"institutions\"><item value=\"%s\"/></item></object>";
    // Both registry and queryWse point at the fixture's registry. /notify checks the patient and
    // sends ORU messages in the response step. /filter and /filterRef complete selected documents
    // from an earlier one, found by time window or by reference id. /feed and /findOnly run
    // XdsSubmissionPatientCheckHandler without and with errorIfNotFound, and /checkPix and
    // /checkPdq ask PIX or PDQ. filter() reads reg.url, so reg must already be set here.
    gw = GatewayTestSupport.start(dir, "<wse key=\"registry\" url=\"" + reg.url + "\"/><wse key=\"queryWse\" url=\"" + reg.url + "\"/>"
        + "<object key=\"pixClient\" class=\"com.lanbelor.susi.hl7.client.PixV3ClientResource\"><wse key=\"pix\" url=\"" + pix + "\"/></object>"
        + "<object key=\"pdqClient\" class=\"com.lanbelor.susi.hl7.client.PdqV3ClientResource\"><wse key=\"pdq\" url=\"" + pix + "\"/></object>"
        + "<object key=\"referenceDomain\" class=\"com.lanbelor.susi.core.resource.domain.DomainImpl\" id=\"1.2.40.0.10.1.4.3.1\"/>"
        + "<object key=\"sourceDomains\" class=\"com.lanbelor.susi.core.resource.domain.DomainsImpl\">"
        + "<object key=\"local\" class=\"com.lanbelor.susi.core.resource.domain.DomainImpl\" id=\"1.2.40.0.34.99.4\"/></object>"
        + RegistryHandlersTest.service("/notify", "<handler key=\"check\" class=\"com.lanbelor.xds.handler.mdr.XdsSubmissionPatientCheckHandler\"/>"
            + "<handler key=\"notify\" step=\"response\" class=\"com.lanbelor.xds.handler.mdr.ReferencePointerNotificationHandler\">"
            + "<object key=\"senderDevice\" class=\"" + II + "\" root=\"1.2.40.0.34.99.9\" assigningAuthorityName=\"gateway\"/>"
            + "<object key=\"senderOrganization\" class=\"" + II + "\" root=\"1.2.40.0.34.99\"/>"
            + "<object key=\"svnrDomain\" class=\"com.lanbelor.susi.core.resource.domain.DomainImpl\" id=\"1.2.40.0.10.1.4.3.1\"/>"
            + "<object key=\"ORUSubscribers\" class=\"com.lanbelor.susi.core.resource.SusiResource\">"
            + String.format(subscriber, "s1", "1", "ward", "urn:oid:1.2.40.0.34.99.1.1.2.40.0.34.99.1.1")
            + String.format(subscriber, "s2", "2", "lab", "urn:oid:1.2.40.0.34.99.2.1") + "</object></handler>")
        + filter("/filter", "<object key=\"actualDateResolver\" class=\"" + RESOLVER + "\" attribute=\"DOC.serviceStopTime\"/>")
        + filter("/filterRef", "<object key=\"inputRefIdResolver\" class=\"" + RESOLVER + "\" attribute=\"DOC.sourcePatientId\"/>"
            + "<object key=\"outputRefIdTargetDomain\" class=\"com.lanbelor.susi.core.resource.domain.DomainImpl\" id=\"1.2.40.0.10.1.4.3.1\"/>")
        + RegistryHandlersTest.service("/feed", "<handler key=\"check\" class=\"com.lanbelor.xds.handler.mdr.XdsSubmissionPatientCheckHandler\"/>")
        + RegistryHandlersTest.service("/findOnly", "<handler key=\"check\" class=\"com.lanbelor.xds.handler.mdr.XdsSubmissionPatientCheckHandler\" errorIfNotFound=\"true\"/>")
        + RegistryHandlersTest.service("/checkPix", "<handler key=\"check\" class=\"com.lanbelor.xds.handler.XDSCheckPatientInPix\"/>")
        + RegistryHandlersTest.service("/checkPdq", "<handler key=\"check\" class=\"com.lanbelor.xds.handler.XDSCheckPatientInPix\" usePdq=\"true\"/>")
        + RegistryHandlersTest.service("/dumpPatient", "<handler key=\"dump\" class=\"com.lanbelor.xds.handler.XdsDumpDocAndRelatedSubmitHandler\"/>"
            + "<handler key=\"probe\" class=\"com.lanbelor.xds.handler.ProbeHandler\" read=\"PAT_FamilyName,PAT_BirthDate,PAT_1.2.40.0.10.1.4.3.1\"/>"));
  }

  /**
   * A literal-initialized static final String is a compile-time constant, so start() can use it
   * even though it is declared later in the class.
   */
  static final String RESOLVER = "com.lanbelor.xds.cfg.XdsValuesResolver";

  /** a service whose dispatch completes discharge summaries from their preliminary document */
  static String filter(String path, String config) {
    // The service key is the path without its first character, so path must start with '/'. Unlike
    // service(), no forwarding handler is added: SubmissionFilterHandler is itself the dispatch
    // step against the registry wse. It selects only documents whose DOC.classCode is 18842-5, and
    // config adds the resolvers inside filterConfiguration.
    return "<service key=\"" + path.substring(1) + "\" path=\"" + path + "\" class=\"com.lanbelor.xds.service.XdsService\">"
        + "<handler key=\"filter\" step=\"dispatch\" class=\"com.lanbelor.xds.handler.filter.SubmissionFilterHandler\" wse=\"registry\">"
        + "<object key=\"filterConfiguration\" class=\"com.lanbelor.susi.core.resource.SusiResource\" targetRefIdScheme=\"urn:ihe:iti:xds:2013:accession\">"
        + "<wse key=\"registryEndpoint\" url=\"" + reg.url + "\"/><object key=\"xdsDocumentMetadataSelectors\" class=\"com.lanbelor.susi.core.resource.SusiResource\">"
        + "<object key=\"discharge\" class=\"com.lanbelor.xds.filter.XdsDocFilter\" attribute=\"DOC.classCode\" values=\"18842-5\"/></object>"
        + config + "</object></handler></service>";
  }

  /**
   * The value is inserted as is, so callers must escape XML characters themselves, as the &amp; in
   * the reference ids below shows.
   */
  static String slot(String name, String value) {
    return "<rim:Slot name=\"" + name + "\"><rim:ValueList><rim:Value>" + value + "</rim:Value></rim:ValueList></rim:Slot>";
  }

  /**
   * Stops in reverse start order, gateway first, so nothing still calls a server that is already
   * shut down.
   */
  @AfterAll
  static void stop() throws Exception {
    gw.stop();
    receiver.stop();
    patients.stop();
    reg.stop();
  }

  /**
   * Every call gets a fresh entryUUID and uniqueId, so repeated submissions for the same patient,
   * such as KNOWN, never reuse an id. The uniqueId is 2.25. followed by the absolute value of
   * random UUID bits.
   */
  static Answer submit(String path, String pid) throws Exception {
    return GatewayTestSupport.postMultipart(gw, path, RegistryFixture.pnr(pid, "urn:uuid:" + UUID.randomUUID(),
        "2.25." + Math.abs(UUID.randomUUID().getLeastSignificantBits()), "", ""), RegistryFixture.document());
  }

  @Test
  void submissionForAPatientUnknownToPixIsRefused() throws Exception {
    // The known patient must pass first, so the later failure is due to the unknown id and not to
    // a broken PIX connection.
    assertTrue(submit("/checkPix", KNOWN).body.contains("ResponseStatusType:Success"));
    Answer a = submit("/checkPix", RegistryFixture.patient());
    assertTrue(a.body.contains("XDSUnknownPatientId") && a.body.contains("ResponseStatusType:Failure"), a.body);
  }

  @Test
  void submissionForAPatientUnknownToPdqIsRefused() throws Exception {
    // Same pair as the PIX test but through PDQ; only the error code of the refusal is asserted
    // here.
    assertTrue(submit("/checkPdq", KNOWN).body.contains("ResponseStatusType:Success"));
    Answer a = submit("/checkPdq", RegistryFixture.patient());
    assertTrue(a.body.contains("XDSUnknownPatientId"), a.body);
  }

  @Test
  void submittedPatientMissingInPdqIsFedToPix() throws Exception {
    String pid = RegistryFixture.patient();
    // /feed has no errorIfNotFound, so the unknown patient is accepted and, as the next check
    // shows, added to the PatientStandIn table.
    assertTrue(submit("/feed", pid).body.contains("ResponseStatusType:Success"));
    // The id is pid's first component: for "k3x9^^^&1.2.40.0.34.99.4&ISO" it is "k3x9", which is
    // matched against the extension of each stored id.
    String id = pid.substring(0, pid.indexOf('^'));
    assertTrue(patients.patients().stream().anyMatch(p -> "Muster".equals(p.family) && p.getId().stream().anyMatch(i -> id.equals(i.getExtension()))));
    // Must come after the feed: /findOnly refuses unknown patients, so success proves that the fed
    // patient is now found.
    assertTrue(submit("/findOnly", pid).body.contains("ResponseStatusType:Success"));
  }

  @Test
  void submittedPatientIsRefusedWhenPdqFindsNoneOrSeveral() throws Exception {
    assertTrue(submit("/findOnly", RegistryFixture.patient()).body.contains("XDSUnknownPatientId"));
    // /feed adds patients that PDQ does not find, so this refusal is expected from a PDQ answer
    // listing more than one patient for 4799.
    assertTrue(submit("/feed", "4799^^^&1.2.40.0.34.99.4&ISO").body.contains("XDSUnknownPatientId"));
  }

  @Test
  void submittedDocumentIsNotifiedToTheSubscriberOfItsAuthorInstitution() throws Exception {
    // receiver.received is shared by the whole class, so it is cleared to count only this
    // submission's messages.
    receiver.received.clear();
    String uid = "2.25." + Math.abs(UUID.randomUUID().getLeastSignificantBits());
    Answer a = GatewayTestSupport.postMultipart(gw, "/notify", RegistryFixture.pnr(KNOWN, "urn:uuid:" + UUID.randomUUID(), uid,
        "<rim:Slot name=\"serviceStartTime\"><rim:ValueList><rim:Value>20240101120000</rim:Value></rim:ValueList></rim:Slot>", ""), RegistryFixture.document());
    assertTrue(a.body.contains("ResponseStatusType:Success"), a.body);
    // Exactly one ORU is expected: only subscriber s1, ward, should match the institution of the
    // sample's author, and s2, lab, should not.
    assertEquals(1, receiver.received.size());
    Terser t = new Terser(receiver.received.get(0));
    assertEquals("ORU", t.get("/MSH-9-1"));
    assertEquals("ward", t.get("/MSH-5-1"));
    // Terser paths starting with /. search for the segment anywhere in the message. OBX-5 must
    // carry the submitted uniqueId, and PID-19 the patient's id in the domain configured as
    // svnrDomain.
    assertEquals(uid, t.get("/.OBX-5"));
    assertEquals("4711", t.get("/.PID-3(0)-1"));
    assertEquals("1001010170", t.get("/.PID-19"));
    assertEquals("Muster", t.get("/.PID-5-1"));
  }

  @Test
  void submissionIsCompletedFromThePreliminaryDocumentOfItsTimeWindow() throws Exception {
    String pid = RegistryFixture.patient();
    // The preliminary document goes straight to the registry with a start time and an order
    // reference id. It must exist before the filter queries for it.
    String prelim = reg.submit(pid, "2.25.1" + Math.abs(UUID.randomUUID().getLeastSignificantBits()),
        slot("serviceStartTime", "20250228080000") + slot("urn:ihe:iti:xds:2013:referenceIdList", "ORD1^^^&amp;1.2.3&amp;ISO^urn:ihe:iti:xds:2013:order"));
    String late = "urn:uuid:" + UUID.randomUUID();
    // This stop time, 20250305101500, is 5 days 2h15m after the preliminary start. The handler
    // still answers Success but forwards nothing, as the next check shows.
    Answer a = GatewayTestSupport.postMultipart(gw, "/filter", RegistryFixture.pnr(pid, late, "2.25.2" + Math.abs(UUID.randomUUID().getLeastSignificantBits()),
        slot("serviceStopTime", "20250305101500"), ""), RegistryFixture.document());
    assertTrue(a.body.contains("ResponseStatusType:Success"), a.body);
    assertFalse(reg.getDocument(late).contains("RegistryPackage") || reg.getDocument(late).contains(late), "outside the window: not forwarded");
    String uuid = "urn:uuid:" + UUID.randomUUID();
    // This stop time, 20250302101500, is 2 days 2h15m after the start and falls inside the window,
    // so the submission is completed and forwarded.
    a = GatewayTestSupport.postMultipart(gw, "/filter", RegistryFixture.pnr(pid, uuid, "2.25.3" + Math.abs(UUID.randomUUID().getLeastSignificantBits()),
        slot("serviceStopTime", "20250302101500"), ""), RegistryFixture.document());
    assertTrue(a.body.contains("ResponseStatusType:Success"), a.body);
    String doc = reg.getDocument(uuid);
    // The forwarded document has taken over the preliminary document's serviceStartTime.
    assertTrue(doc.contains("20250228080000"), doc);
    // (?s) lets . cross lines, and ((?!Slot>).)* cannot pass the end of the referenceIdList slot,
    // so ORD1 must sit inside that slot and not elsewhere in the answer.
    assertTrue(doc.matches("(?s).*Slot name=\"urn:ihe:iti:xds:2013:referenceIdList\">((?!Slot>).)*ORD1\\^\\^\\^&amp;1\\.2\\.3&amp;ISO.*"), doc);
    // Completing also replaces the preliminary document.
    assertTrue(reg.getDocument(prelim).contains("StatusType:Deprecated"));
  }

  @Test
  void submissionReplacingAnApprovedDocumentIsForwarded() throws Exception {
    String pid = RegistryFixture.patient();
    // Here the submission itself already names the preliminary document in an RPLC association,
    // and it is still completed from it and forwarded.
    String prelim = reg.submit(pid, "2.25.7" + Math.abs(UUID.randomUUID().getLeastSignificantBits()), slot("serviceStartTime", "20250228080000"));
    String uuid = "urn:uuid:" + UUID.randomUUID();
    Answer a = GatewayTestSupport.postMultipart(gw, "/filter", RegistryFixture.pnr(pid, uuid, "2.25.8" + Math.abs(UUID.randomUUID().getLeastSignificantBits()),
        slot("serviceStopTime", "20250302101500"), RegistryFixture.rplc(uuid, prelim)), RegistryFixture.document());
    assertTrue(a.body.contains("ResponseStatusType:Success"), a.body);
    assertTrue(reg.getDocument(uuid).contains("20250228080000"));
    assertTrue(reg.getDocument(prelim).contains("StatusType:Deprecated"));
  }

  @Test
  void preliminaryDocumentIsFoundByTheReferenceIdPixGives() throws Exception {
    // Reference id in the accession scheme, holding the id that PIX gives KNOWN in domain
    // 1.2.40.0.10.1.4.3.1. The & are escaped because slot() inserts the value raw.
    String ref = "1001010170^^^&amp;1.2.40.0.10.1.4.3.1&amp;ISO^urn:ihe:iti:xds:2013:accession";
    // A decoy for the same patient, at 09:00 and without a reference id. The later check for
    // 070000 shows that it was not picked, even though KNOWN also has documents left from other
    // tests.
    reg.submit(KNOWN, "2.25.4" + Math.abs(UUID.randomUUID().getLeastSignificantBits()), slot("serviceStartTime", "20250228090000"));
    String prelim = reg.submit(KNOWN, "2.25.5" + Math.abs(UUID.randomUUID().getLeastSignificantBits()),
        slot("serviceStartTime", "20250228070000") + slot("urn:ihe:iti:xds:2013:referenceIdList", ref));
    String uuid = "urn:uuid:" + UUID.randomUUID();
    // No stop time is sent. /filterRef maps the incoming DOC.sourcePatientId through PIX into the
    // target domain and finds the preliminary document by that reference id.
    Answer a = GatewayTestSupport.postMultipart(gw, "/filterRef", RegistryFixture.pnr(KNOWN, uuid, "2.25.6" + Math.abs(UUID.randomUUID().getLeastSignificantBits()),
        "", ""), RegistryFixture.document());
    assertTrue(a.body.contains("ResponseStatusType:Success"), a.body);
    assertTrue(reg.getDocument(uuid).contains("20250228070000"));
    assertTrue(reg.getDocument(prelim).contains("StatusType:Deprecated"));
  }

  @Test
  void pdqPatientIsCachedWithTheSubmission() throws Exception {
    // RECORD is a static map shared with other tests, so it is cleared before the dump fills it.
    ProbeHandler.RECORD.clear();
    assertTrue(submit("/dumpPatient", KNOWN).body.contains("ResponseStatusType:Success"));
    assertEquals("Muster", ProbeHandler.RECORD.get("PAT_FamilyName"));
    assertEquals("19700101", ProbeHandler.RECORD.get("PAT_BirthDate"));
    // PAT_ keys hold the PDQ answer cached with the submission, and the domain id is stored as
    // domain^id.
    assertEquals("1.2.40.0.10.1.4.3.1^1001010170", ProbeHandler.RECORD.get("PAT_1.2.40.0.10.1.4.3.1"));
  }
}
