/*
 * Checks consent enforcement by BPPC event code. A registry is loaded with consents and documents,
 * and a UDP audit sink collects what the intercept reports. Three gateway services run the same
 * intercept, enforcing either on the query response or on the submit request. Its static fixtures
 * (organisations, patients, query and SAML builders, b64) are also used by
 * EvdsInterceptIfExistsTest, which registers the same P1 and P2 data through registerPatients.
 * service writes regPort and the UDP port into the configuration, so registry and udp must be set
 * up before the gateway starts.
 */
package com.lanbelor.xds.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.standin.XdsRegistryStandIn;
import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.susi.GatewayTestSupport.Answer;
import com.lanbelor.susi.SusiGateway;

import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XdsEVDSIntercept (consent enforcement with BPPCs of the event code): queries keep only documents whose author wrote
 * an approved BPPC of the patient, submits need such a BPPC, and what passes is audited (syslog UDP).
 */
public class EvdsInterceptTest {

  static final String ORG_A = "1.2.40.0.34.99.1.1", ORG_B = "1.2.40.0.34.99.2.1";
  /**
   * Patient IDs are escaped with &amp; because they are pasted into XML text.
   */
  static final String P1 = pid("P1"), P2 = pid("P2"), P3 = pid("P3");
  /**
   * Event code classification pasted into a BPPC submission; its code EVDS and its coding scheme
   * match the eventCode and eventCodeSchema given to the handler.
   */
  static final String EVENT = "<rim:Classification id=\"cl7\" classificationScheme=\"urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4\""
      + " classifiedObject=\"Doc\" nodeRepresentation=\"EVDS\"><rim:Slot name=\"codingScheme\"><rim:ValueList>"
      + "<rim:Value>1.2.40.0.34.99.9</rim:Value></rim:ValueList></rim:Slot></rim:Classification>";

  static XdsRegistryStandIn registry;
  static int regPort;
  static SusiGateway gw;
  static DatagramSocket udp;
  static final BlockingQueue<String> AUDITS = new LinkedBlockingQueue<String>();

  static String pid(String id) {
    // For "P1" this gives "P1^^^&amp;1.2.40.0.34.99.4&amp;ISO", the exact form the audit test
    // expects as ParticipantObjectID.
    return id + "^^^&amp;1.2.40.0.34.99.4&amp;ISO";
  }

  /** a ProvideAndRegister of one document of the author organisation, a BPPC with the event code EVDS if bppc */
  static String pnr(String pid, String org, String uid, boolean bppc) throws Exception {
    // Placeholders are replaced in the order PID, ORG, UID, FORMAT and then the EVENT comment; for
    // bppc the BPPC format code and the event classification go in, otherwise the comment is
    // simply removed.
    return GatewayTestSupport.resource("/evds/pnr.xml").replace("PID", pid).replace("ORG", org).replace("UID", uid)
        .replace("FORMAT", bppc ? "urn:ihe:iti:bppc:2007" : "urn:example:doc").replace("<!--EVENT-->", bppc ? EVENT : "");
  }

  static void register(int regPort, String pid, String org, String uid, boolean bppc) throws Exception {
    Answer a = GatewayTestSupport.post("http://127.0.0.1:" + regPort + "/", "application/soap+xml", pnr(pid, org, uid, bppc));
    // Asserting success here makes setup fail at once when the registry rejects a submission,
    // rather than in a later filtering test.
    assertTrue(a.body.contains("ResponseStatusType:Success"), a.body);
  }

  /** P1: a BPPC and a document of ORG_A, a document of ORG_B (5.1-5.3); P2: a document of ORG_B (5.4) */
  static void registerPatients(int regPort) throws Exception {
    // Only ORG_A has a BPPC for P1, so filtering by BPPC author keeps 5.1 and 5.2 and drops 5.3,
    // while P2 has no BPPC at all.
    register(regPort, P1, ORG_A, "1.2.40.0.34.99.5.1", true);
    register(regPort, P1, ORG_A, "1.2.40.0.34.99.5.2", false);
    register(regPort, P1, ORG_B, "1.2.40.0.34.99.5.3", false);
    register(regPort, P2, ORG_B, "1.2.40.0.34.99.5.4", false);
  }

  /** FindDocuments of the patient, as the organisation (SAML assertion of issuer HCP) */
  static Answer query(SusiGateway gw, String path, String pid, String org) throws Exception {
    // The sample patient ID of the stored-query resource is swapped for pid, then a SAML header
    // naming the organisation is added.
    return GatewayTestSupport.postSoap12(gw, path, withSaml(GatewayTestSupport.resource("/soap/stored-query-rq.xml")
        .replace("4711^^^&amp;1.2.40.0.10.1.4.3.1&amp;ISO", pid), org));
  }

  static String withSaml(String envelope, String org) throws Exception {
    // The assertion is inserted just before the header's end tag; an envelope without
    // "</soap:Header>" comes back without one.
    return envelope.replace("</soap:Header>", GatewayTestSupport.resource("/xds/saml-header.xml").replace("ORG_ID", org) + "</soap:Header>");
  }

  /** the assertion of the organisation treating the patient */
  static String withSaml(String envelope, String org, String pid) throws Exception {
    // Adds a resource-id attribute carrying the patient ID to the attribute statement; the submit
    // tests use this form with the submitted patient P3.
    return withSaml(envelope, org).replace("</saml2:AttributeStatement>", "<saml2:Attribute Name=\"urn:oasis:names:tc:xacml:2.0:resource:resource-id\">"
        + "<saml2:AttributeValue>" + pid + "</saml2:AttributeValue></saml2:Attribute></saml2:AttributeStatement>");
  }

  static String b64(String text) {
    // Audits carry some values base64-encoded, so the tests compare against the encoding of the
    // expected text.
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  /** with the consent enforcement (shipped default policy) in the step: response for queries, request for submits */
  static String service(String path, String evdsAttrs, String enforceStep) {
    // path must start with "/", since its remainder becomes the service key, and evdsAttrs is
    // pasted into the handler tag as is, so it must begin with a space.
    return "<service key=\"" + path.substring(1) + "\" path=\"" + path + "\" class=\"com.lanbelor.xds.service.XdsService\">"
        + "<handler key=\"evds\" step=\"dispatch\" class=\"com.lanbelor.xds.handler.XdsEVDSIntercept\" eventCode=\"EVDS\""
        + " eventCodeSchema=\"1.2.40.0.34.99.9\" assertionType=\"HCP\"" + evdsAttrs + ">"
        + "<wse key=\"bppcRegistry\" url=\"http://127.0.0.1:" + regPort + "/\"/>"
        + "<object key=\"audit\" class=\"com.lanbelor.atna.client.susi.AuditInstance\" host=\"127.0.0.1\" port=\"" + udp.getLocalPort() + "\"/></handler>"
        + "<handler key=\"fwd\" step=\"dispatch\" class=\"com.lanbelor.xds.handler.ForwardXdsSoapToWse\" wse=\"registry\"/>"
        + ConsentEnforcementTest.enforce(enforceStep) + "</service>";
  }

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    registry = new XdsRegistryStandIn(0, null, null, null);
    regPort = registry.start();
    registerPatients(regPort);
    // P3 gets only a BPPC of ORG_A (5.5); it is used by the submit tests and kept out of the
    // shared registerPatients.
    register(regPort, P3, ORG_A, "1.2.40.0.34.99.5.5", true);
    // Audits arrive here as UDP datagrams into AUDITS, unlike the TCP listener of
    // EvdsInterceptIfExistsTest.
    udp = GatewayTestSupport.auditSink(AUDITS);
    // /evds denies a query without any BPPC, /evdsSuccess answers it with an empty success, and
    // /evdsSubmit enforces on the request.
    gw = GatewayTestSupport.start(dir, ConsentEnforcementTest.common("http://127.0.0.1:" + regPort + "/")
        + service("/evds", "", "response") + service("/evdsSuccess", " returnSuccessQueryRsp=\"true\"", "response") + service("/evdsSubmit", "", "request"));
  }

  @AfterAll
  static void stop() throws Exception {
    gw.stop();
    registry.stop();
    udp.close();
  }

  @BeforeEach
  void clear() {
    AUDITS.clear();
  }

  @Test
  void queryKeepsDocumentsOfBppcAuthorsAndAuditsThem() throws Exception {
    Answer a = query(gw, "/evds", P1, ORG_B);
    assertEquals(200, a.status, a.body);
    assertTrue(a.body.contains("1.2.40.0.34.99.5.1") && a.body.contains("1.2.40.0.34.99.5.2"), a.body);
    assertFalse(a.body.contains("1.2.40.0.34.99.5.3"), "document of an author without BPPC is removed");
    String audit = AUDITS.poll(5, TimeUnit.SECONDS);
    assertTrue(audit != null && audit.startsWith("<85>1 ") && audit.contains("<AuditMessage>"), audit);
    assertTrue(audit.contains("ParticipantObjectID=\"1.2.40.0.34.99.5.1\"") && audit.contains("ParticipantObjectID=\"1.2.40.0.34.99.5.2\""), audit);
    assertFalse(audit.contains("1.2.40.0.34.99.5.3"), audit);
    // The patient appears in the escaped form from pid, and the requester appears as UserID.
    assertTrue(audit.contains("ParticipantObjectID=\"P1^^^&amp;1.2.40.0.34.99.4&amp;ISO\"") && audit.contains("UserID=\"" + ORG_B + "\""), audit);
    // The scenario and the released author organisation are base64-encoded; 5.1 and 5.2 share
    // ORG_A, so one audit lists both.
    assertTrue(audit.contains(b64("SZ-1")) && audit.contains(b64("Org^^^^^&" + ORG_A + "&ISO^^^^" + ORG_A)), "scenario and released person");
    // The whole audit is matched with (?s) and replaced by the captured documentMetadata value,
    // which is then base64-decoded; if no such attribute exists, the full audit text reaches the
    // decoder.
    String metadata = new String(Base64.getDecoder().decode(audit.replaceFirst("(?s).*?type=\"documentMetadata\" value=\"([^\"]*)\".*", "$1")), StandardCharsets.UTF_8);
    assertTrue(metadata.contains("nodeRepresentation=\"18842-5\"") && metadata.contains("creationTime=\"20250301101500\""), metadata);
    assertNull(AUDITS.poll(300, TimeUnit.MILLISECONDS), "one audit per scenario and released person");
  }

  @Test
  void queryWithoutAnyBppcIsDenied() throws Exception {
    Answer a = query(gw, "/evds", P2, ORG_B);
    // With no BPPC for P2, the query fails with XDS-1067, no document leaks and nothing is
    // audited.
    assertTrue(a.body.contains("ResponseStatusType:Failure") && a.body.contains("XDS-1067"), a.body);
    assertFalse(a.body.contains("1.2.40.0.34.99.5.4"), a.body);
    assertNull(AUDITS.poll(300, TimeUnit.MILLISECONDS));
  }

  @Test
  void queryWithoutAnyBppcGetsAnEmptySuccessWhenConfigured() throws Exception {
    Answer a = query(gw, "/evdsSuccess", P2, ORG_B);
    // The same query on the service with returnSuccessQueryRsp reports success but still omits
    // 5.4.
    assertTrue(a.body.contains("ResponseStatusType:Success") && !a.body.contains("1.2.40.0.34.99.5.4"), a.body);
  }

  @Test
  void submitOfTheBppcAuthorIsForwardedAndAudited() throws Exception {
    // ORG_A wrote P3's BPPC, so its submission of 5.6 passes and is audited with the scenario.
    Answer a = GatewayTestSupport.postSoap12(gw, "/evdsSubmit", withSaml(pnr(P3, ORG_A, "1.2.40.0.34.99.5.6", false), ORG_A, P3));
    assertTrue(a.body.contains("ResponseStatusType:Success"), a.body);
    String audit = AUDITS.poll(5, TimeUnit.SECONDS);
    assertTrue(audit != null && audit.contains("ParticipantObjectID=\"1.2.40.0.34.99.5.6\"") && audit.contains(b64("SZ-1")), audit);
  }

  @Test
  void submitOfAnotherAuthorIsDenied() throws Exception {
    // ORG_B wrote no BPPC for P3, so the submit is refused.
    Answer a = GatewayTestSupport.postSoap12(gw, "/evdsSubmit", withSaml(pnr(P3, ORG_B, "1.2.40.0.34.99.5.7", false), ORG_B, P3));
    assertTrue(a.body.contains("ResponseStatusType:Failure") && a.body.contains("XDS-1067"), a.body);
    assertNull(AUDITS.poll(300, TimeUnit.MILLISECONDS));
    // The registry is queried directly, bypassing the gateway, to prove the denied 5.7 never
    // reached it while the earlier BPPC 5.5 is there.
    Answer inRegistry = GatewayTestSupport.post("http://127.0.0.1:" + regPort + "/", "application/soap+xml",
        GatewayTestSupport.resource("/soap/stored-query-rq.xml").replace("4711^^^&amp;1.2.40.0.10.1.4.3.1&amp;ISO", P3));
    assertTrue(inRegistry.body.contains("1.2.40.0.34.99.5.5") && !inRegistry.body.contains("1.2.40.0.34.99.5.7"), "not forwarded");
  }
}
