/*
 * Tests the XCA initiating handlers for query and retrieve against two XdsRegistryStandIn
 * instances, A and B, each holding one document of its own patient. The gateway knows the
 * communities home, A and B. Every request carries SAML assertions in one WS-Security header, and
 * XdsRqTreatmentAssertion runs before the XCA handler. The endpoint to call and the patient to ask
 * for come from each assertion's attributes, through CommunityEndpoint and
 * treatmentAssertionPatIdAttribute. The query handler also sends audit messages over UDP to a
 * local socket that the first test reads.
 */
package com.lanbelor.xds.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.standin.XdsRegistryStandIn;
import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.susi.GatewayTestSupport.Answer;
import com.lanbelor.susi.SusiGateway;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XCA initiating gateway: ITI-18 queries and ITI-43 retrieves go as ITI-38/39 to the communities of the treatment
 * assertions (the request's assertions naming a responding community, which XdsRqTreatmentAssertion puts into the
 * transaction cache). Communities A and B are stand-in responding gateways, each with one document of its own patient.
 */
class XcaInitiatingGatewayTest {

  /**
   * The community IDs configured in the gateway; each one is also passed as the home ID of the
   * XdsRegistryStandIn for that community.
   */
  static final String A = "urn:oid:1.2.3.1", B = "urn:oid:1.2.3.2";
  /**
   * One patient per community, with an assigning authority under that community's OID.
   */
  static final String PID_A = "a1^^^&1.2.3.1.4&ISO", PID_B = "b1^^^&1.2.3.2.4&ISO";
  static XdsRegistryStandIn a, b;
  static String urlA, urlB, deadUrl;
  static SusiGateway gw;
  static DatagramSocket auditSink;

  /**
   * Writes one community's copy of the shared submission. The patient ID is replaced (escaped for
   * XML), the document unique ID becomes uid, and the XOP include becomes the Base64 of "content
   * of " plus uid, which the retrieve tests look for.
   */
  static Path community(Path dir, String name, String pid, String uid) throws Exception {
    Path d = Files.createDirectories(dir.resolve(name));
    Files.writeString(d.resolve("pnr.xml"), GatewayTestSupport.resource("/xds/pnr-rq.xml")
        .replace("4711^^^&amp;1.2.40.0.34.99.4&amp;ISO", pid.replace("&", "&amp;")).replace("1.2.40.0.34.99.1.2.1001", uid)
        .replace("<xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:doc1@example.org\"/>",
            Base64.getEncoder().encodeToString(("content of " + uid).getBytes(StandardCharsets.UTF_8))));
    return d;
  }

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    // The arguments used here are port 0, repository unique ID, home community ID and data
    // directory; the repository IDs reappear in the retrieve requests.
    a = new XdsRegistryStandIn(0, "1.2.3.1.7", A, community(dir, "a", PID_A, "1.2.3.1.100").toFile());
    b = new XdsRegistryStandIn(0, "1.2.3.2.7", B, community(dir, "b", PID_B, "1.2.3.2.100").toFile());
    urlA = "http://127.0.0.1:" + a.start() + "/xca";
    urlB = "http://127.0.0.1:" + b.start() + "/xca";
    // A port bound and released at once gives an endpoint with no server started on it, which
    // serves as B's unreachable address.
    try (ServerSocket s = new ServerSocket(0)) {
      deadUrl = "http://127.0.0.1:" + s.getLocalPort() + "/xca";
    }
    // The audit instance of the query handler is configured with this socket's port, so the test
    // can receive its messages.
    auditSink = new DatagramSocket(0);
    String steps = "<handler key=\"ta\" class=\"com.lanbelor.xds.handler.XdsRqTreatmentAssertion\"/>";
    // CommunityEndpoint resolves the urn:test:endpoint attribute, so the URL called comes from the
    // matching assertion and not from the communities config; treatmentAssertionPatIdAttribute
    // names the attribute that holds the patient ID.
    gw = GatewayTestSupport.start(dir, "<communities><community key=\"home\" communityID=\"urn:oid:1.2.3.9\" local=\"true\"/>"
        + "<community key=\"a\" communityID=\"" + A + "\"/><community key=\"b\" communityID=\"" + B + "\"/></communities>"
        + "<object key=\"XcaThreadPool\" class=\"com.lanbelor.susi.core.service.threadpool.SusiThreadPool\"/>"
        + "<object key=\"CommunityEndpoint\" class=\"com.lanbelor.susi.security.saml.SAMLAttributeValuesResolver\" attribute=\"urn:test:endpoint\"/>"
        + "<item key=\"treatmentAssertionPatIdAttribute\" value=\"urn:oasis:names:tc:xacml:2.0:resource:resource-id\"/>"
        + "<service key=\"query\" path=\"/query\" class=\"com.lanbelor.xds.service.XdsService\">" + steps
        + "<handler key=\"xca\" class=\"com.lanbelor.xds.handler.XcaQueryHandlerInitiating\"><object key=\"audit\""
        + " class=\"com.lanbelor.atna.client.susi.AuditInstance\" port=\"" + auditSink.getLocalPort() + "\"/></handler></service>"
        + "<service key=\"retrieve\" path=\"/retrieve\" class=\"com.lanbelor.xds.service.XdsService\">" + steps
        + "<handler key=\"xca\" class=\"com.lanbelor.xds.handler.XcaRetrieveHandlerInitiating\"/></service>");
  }

  @AfterAll
  static void stop() throws Exception {
    gw.stop();
    auditSink.close();
    a.stop();
    b.stop();
  }

  static String assertion(String community, String url, String pid) {
    // The ID comes from the community's hashCode, so several assertions in one header get
    // different IDs.
    return "<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + community.hashCode() + "\" Version=\"2.0\""
        + " IssueInstant=\"2025-03-01T10:00:00Z\"><saml2:Issuer>BES</saml2:Issuer><saml2:AttributeStatement>"
        + attr("urn:bes:rsp:community-id", community) + attr("urn:bes:rsp:community-name", "Community " + community)
        + attr("urn:test:endpoint", url) + attr("urn:oasis:names:tc:xacml:2.0:resource:resource-id", pid.replace("&", "&amp;"))
        + "</saml2:AttributeStatement></saml2:Assertion>";
  }

  static String attr(String name, String value) {
    return "<saml2:Attribute Name=\"" + name + "\"><saml2:AttributeValue>" + value + "</saml2:AttributeValue></saml2:Attribute>";
  }

  static String withAssertions(String envelope, String... assertions) {
    // All assertions go into one wsse:Security element at the start of the SOAP header.
    return envelope.replace("<soap:Header>", "<soap:Header><wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/"
        + "oasis-200401-wss-wssecurity-secext-1.0.xsd\">" + String.join("", assertions) + "</wsse:Security>");
  }

  static Answer query(String... assertions) throws Exception {
    return GatewayTestSupport.postSoap12(gw, "/query", withAssertions(GatewayTestSupport.resource("/soap/stored-query-rq.xml"), assertions));
  }

  static Answer retrieve(String[] homeRepoUid, String... assertions) throws Exception {
    StringBuilder rq = new StringBuilder();
    // The array is read in triples of home community ID, repository unique ID and document unique
    // ID, each becoming one DocumentRequest; a length that is not a multiple of 3 throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < homeRepoUid.length; i += 3)
      rq.append("<xdsb:DocumentRequest><xdsb:HomeCommunityId>").append(homeRepoUid[i]).append("</xdsb:HomeCommunityId><xdsb:RepositoryUniqueId>")
          .append(homeRepoUid[i + 1]).append("</xdsb:RepositoryUniqueId><xdsb:DocumentUniqueId>").append(homeRepoUid[i + 2])
          .append("</xdsb:DocumentUniqueId></xdsb:DocumentRequest>");
    return GatewayTestSupport.postSoap12(gw, "/retrieve", withAssertions("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""
        + " xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"><soap:Header><wsa:Action>urn:ihe:iti:2007:RetrieveDocumentSet</wsa:Action>"
        + "<wsa:MessageID>urn:uuid:7a1b0c3d-0000-4000-8000-000000000001</wsa:MessageID></soap:Header><soap:Body>"
        + "<xdsb:RetrieveDocumentSetRequest xmlns:xdsb=\"urn:ihe:iti:xds-b:2007\">" + rq + "</xdsb:RetrieveDocumentSetRequest></soap:Body>"
        + "</soap:Envelope>", assertions));
  }

  @Test
  void queryOfOneCommunityAsksItForItsPatientAndPassesTheAnswerOn() throws Exception {
    // Drains audits left by earlier tests: with a 1 ms timeout, receive throws once nothing is
    // waiting, and the timeout is then raised to 5 s so this query's audit has time to arrive.
    auditSink.setSoTimeout(1);
    try { // audits of the tests before
      while (true)
        auditSink.receive(new DatagramPacket(new byte[65536], 65536));
    } catch (SocketTimeoutException e) {
      auditSink.setSoTimeout(5000);
    }
    Answer r = query(assertion(A, urlA, PID_A));
    assertEquals(200, r.status, r.body);
    // A's document comes back tagged with home A, so the query reached A and asked for A's
    // patient.
    assertTrue(r.body.contains("1.2.3.1.100") && r.body.contains("home=\"" + A + "\""), r.body);
    assertTrue(r.body.contains("urn:ihe:iti:2007:RegistryStoredQueryResponse") && r.body.contains("ResponseStatusType:Success"), r.body);
    DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
    auditSink.receive(p);
    String audit = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
    // The audit names the called endpoint as UserID and reports outcome 0.
    assertTrue(audit.contains("UserID=\"" + urlA + "\"") && audit.contains("EventOutcomeIndicator=\"0\""), audit);
  }

  @Test
  void queryOfSeveralCommunitiesMergesTheirAnswers() throws Exception {
    // Both communities are asked, and their answers are merged into one Success response without
    // errors.
    Answer r = query(assertion(A, urlA, PID_A), assertion(B, urlB, PID_B));
    assertEquals(200, r.status, r.body);
    assertTrue(r.body.contains("1.2.3.1.100") && r.body.contains("1.2.3.2.100"), r.body);
    assertTrue(r.body.contains("ResponseStatusType:Success") && !r.body.contains("RegistryError"), r.body);
  }

  @Test
  void queryAsksConfiguredCommunitiesOnlyAndReportsAnUnavailableOne() throws Exception {
    // B's assertion names a dead endpoint; the assertion of the unconfigured community 1.2.3.7 names B's live one
    Answer r = query(assertion(A, urlA, PID_A), assertion(B, deadUrl, PID_B), assertion("urn:oid:1.2.3.7", urlB, PID_B));
    assertEquals(200, r.status, r.body);
    assertTrue(r.body.contains("1.2.3.1.100") && !r.body.contains("1.2.3.2.100"), r.body);
    assertTrue(r.body.contains("ResponseStatusType:PartialSuccess") && r.body.contains("errorCode=\"XDSUnavailableCommunity\""), r.body);
  }

  @Test
  void queryWithoutTreatmentAssertionOfAConfiguredCommunityIsDenied() throws Exception {
    // An assertion only for an unconfigured community leaves no community to ask, and the answer
    // is XDS-1009 with Failure.
    Answer r = query(assertion("urn:oid:1.2.3.7", urlA, PID_A));
    assertTrue(r.body.contains("errorCode=\"XDS-1009\"") && r.body.contains("ResponseStatusType:Failure"), r.body);
    assertFalse(r.body.contains("1.2.3.1.100"), r.body);
  }

  @Test
  void retrieveFromOneCommunityReturnsItsDocument() throws Exception {
    // The request's HomeCommunityId chooses the community, and the URL is taken from the matching
    // assertion.
    Answer r = retrieve(new String[] { A, "1.2.3.1.7", "1.2.3.1.100" }, assertion(A, urlA, PID_A));
    assertEquals(200, r.status, r.body);
    assertTrue(r.body.contains("content of 1.2.3.1.100") && r.body.contains("ResponseStatusType:Success"), r.body);
    // with the assertions of several communities, the one of the document's community is taken
    Answer b = retrieve(new String[] { B, "1.2.3.2.7", "1.2.3.2.100" }, assertion(A, urlA, PID_A), assertion(B, urlB, PID_B));
    assertTrue(b.body.contains("content of 1.2.3.2.100"), b.body);
  }

  @Test
  void retrieveFromSeveralCommunitiesMergesDocumentsAndErrors() throws Exception {
    String[] docs = { A, "1.2.3.1.7", "1.2.3.1.100", B, "1.2.3.2.7", "1.2.3.2.100" };
    // Each DocumentRequest goes to its own community, and both documents come back in one
    // response.
    Answer both = retrieve(docs, assertion(A, urlA, PID_A), assertion(B, urlB, PID_B));
    assertTrue(both.body.contains("content of 1.2.3.1.100") && both.body.contains("content of 1.2.3.2.100"), both.body);
    assertTrue(both.body.contains("ResponseStatusType:Success") && !both.body.contains("RegistryError"), both.body);
    // without B's treatment assertion B is not asked: A's document and a denial for B
    Answer onlyA = retrieve(docs, assertion(A, urlA, PID_A));
    // With no assertion for B, B's request is refused with XDS-1010 while A's succeeds, giving
    // PartialSuccess.
    assertTrue(onlyA.body.contains("content of 1.2.3.1.100") && !onlyA.body.contains("content of 1.2.3.2.100"), onlyA.body);
    assertTrue(onlyA.body.contains("ResponseStatusType:PartialSuccess") && onlyA.body.contains("errorCode=\"XDS-1010\""), onlyA.body);
  }
}
