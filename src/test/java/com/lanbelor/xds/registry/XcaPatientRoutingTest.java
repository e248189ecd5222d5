/*
 * Two XdsRegistryStandIn servers for communities A and B are started, each seeded with one
 * document under the patient's id in that community. A PatientStandIn answers the PIX, PDQ and
 * XCPD clients, and one gateway has five services that differ only in the attributes of their
 * XcaInitiatingPIXHandler. The tests post stored queries, retrieves and a multipart submission to
 * those services and check whose document unique ids come back. Everything starts once in
 * @BeforeAll and is shared by all tests. Each start() gives the port written into the gateway
 * configuration, so the gateway is built last.
 */
package com.lanbelor.xds.registry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.standin.PatientStandIn;
import com.lanbelor.standin.XdsRegistryStandIn;
import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.susi.GatewayTestSupport.Answer;
import com.lanbelor.susi.SusiGateway;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XCA initiating gateway routed by patient: the communities are the domains of the ids PIX, PDQ or XCPD give for the
 * patient (the shipped table: 4711 in 1.2.40.0.34.99.4 is A4711 in 1.2.40.0.34.99.5), or the request's home community.
 * Communities A and B are stand-in responding gateways, each with a document of the patient's id there.
 */
class XcaPatientRoutingTest {

  /**
   * The community ids carry the urn:oid: prefix. They are used both as communityID in the
   * configuration and as home community ids in requests.
   */
  static final String A = "urn:oid:1.2.40.0.34.99.4", B = "urn:oid:1.2.40.0.34.99.5";
  static XdsRegistryStandIn a, b;
  static PatientStandIn patients;
  static SusiGateway gw;

  /**
   * This writes a community's pnr.xml with a random entry UUID and the given document unique id.
   * The XOP reference is replaced by inline Base64 of "content of " plus the uid, which is the
   * text the retrieve tests look for. If the fixture's include element differs by a single
   * character, replace silently does nothing.
   */
  static File community(Path dir, String name, String pid, String uid) throws Exception {
    Path d = Files.createDirectories(dir.resolve(name));
    Files.writeString(d.resolve("pnr.xml"), RegistryFixture.pnr(pid, "urn:uuid:" + UUID.randomUUID(), uid, "", "")
        .replace("<xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:doc1@example.org\"/>",
            Base64.getEncoder().encodeToString(("content of " + uid).getBytes(StandardCharsets.UTF_8))));
    return d.toFile();
  }

  /**
   * This builds one service element whose key is the path without its leading slash ("/pdq" gives
   * "pdq"). The attribute text is inserted raw into the handler element, so an empty string leaves
   * the handler's defaults.
   */
  static String service(String path, String attributes) {
    return "<service key=\"" + path.substring(1) + "\" path=\"" + path + "\" class=\"com.lanbelor.xds.service.XdsService\">"
        + "<handler key=\"xca\" class=\"com.lanbelor.xds.handler.xca.XcaInitiatingPIXHandler\" " + attributes + "/></service>";
  }

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    a = new XdsRegistryStandIn(0, "1.2.40.0.34.99.4.7", A, community(dir, "a", "4711^^^&1.2.40.0.34.99.4&ISO", "1.2.40.0.34.99.4.100"));
    b = new XdsRegistryStandIn(0, "1.2.40.0.34.99.5.7", B, community(dir, "b", "A4711^^^&1.2.40.0.34.99.5&ISO", "1.2.40.0.34.99.5.100"));
    patients = new PatientStandIn(0, new File("config/patients.txt"), A);
    // One URL serves the pix, pdq and xcpd client objects alike.
    String pix = "http://127.0.0.1:" + patients.start() + "/pix";
    // Both communities expose their responding gateway as wse "xcaRsp" at /xca. Beyond the
    // defaults, /pdq and /xcpd pick the identification by PAT_IDENT_IMPL, /xcpdOwnCommunity adds
    // enforceHCIFromXcpd, and /local sets localDomainLookup to A's OID.
    gw = GatewayTestSupport.start(dir, "<communities><community key=\"a\" communityID=\"" + A + "\"><wse key=\"xcaRsp\" url=\"http://127.0.0.1:"
        + a.start() + "/xca\"/></community><community key=\"b\" communityID=\"" + B + "\"><wse key=\"xcaRsp\" url=\"http://127.0.0.1:" + b.start()
        + "/xca\"/></community></communities><object key=\"XcaThreadPool\" class=\"com.lanbelor.susi.core.service.threadpool.SusiThreadPool\"/>"
        + "<object key=\"pixClient\" class=\"com.lanbelor.susi.hl7.client.PixV3ClientResource\"><wse key=\"pix\" url=\"" + pix + "\"/></object>"
        + "<object key=\"pdqClient\" class=\"com.lanbelor.susi.hl7.client.PdqV3ClientResource\"><wse key=\"pdq\" url=\"" + pix + "\"/></object>"
        + "<object key=\"xcpdClient\" class=\"com.lanbelor.susi.hl7.client.XcpdClientResource\"><wse key=\"xcpd\" url=\"" + pix + "\"/></object>"
        + service("/pix", "") + service("/pdq", "PAT_IDENT_IMPL=\"PDQ\"") + service("/xcpd", "PAT_IDENT_IMPL=\"XCPD\"") + service("/xcpdOwnCommunity", "PAT_IDENT_IMPL=\"XCPD\" enforceHCIFromXcpd=\"true\"")
        + service("/local", "localDomainLookup=\"1.2.40.0.34.99.4\""));
  }

  @AfterAll
  static void stop() throws Exception {
    // The gateway is stopped before the servers it calls.
    gw.stop();
    patients.stop();
    a.stop();
    b.stop();
  }

  /**
   * The patient id in the stored-query resource is swapped for pid. pid must already be
   * XML-escaped ("&amp;"), since it lands in XML text. If the resource lacks the exact text, the
   * query is sent unchanged.
   */
  static Answer query(String path, String pid) throws Exception {
    return GatewayTestSupport.postSoap12(gw, path, GatewayTestSupport.resource("/soap/stored-query-rq.xml").replace("4711^^^&amp;1.2.40.0.10.1.4.3.1&amp;ISO", pid));
  }

  /**
   * Every retrieve goes to /pix, with the action in the WS-Addressing header and a fresh MessageID
   * for each call.
   */
  static Answer retrieve(String action, String body) throws Exception {
    return GatewayTestSupport.postSoap12(gw, "/pix", "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">"
        + "<soap:Header><wsa:Action>" + action + "</wsa:Action><wsa:MessageID>urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID></soap:Header><soap:Body>" + body
        + "</soap:Body></soap:Envelope>");
  }

  /**
   * The home community id in each request is what the retrieve tests rely on for routing.
   */
  static String documentRequest(String home, String repository, String uid) {
    return "<xdsb:DocumentRequest><xdsb:HomeCommunityId>" + home + "</xdsb:HomeCommunityId><xdsb:RepositoryUniqueId>" + repository
        + "</xdsb:RepositoryUniqueId><xdsb:DocumentUniqueId>" + uid + "</xdsb:DocumentUniqueId></xdsb:DocumentRequest>";
  }

  @Test
  void queryGoesToTheCommunitiesOfThePatientsIdsInPix() throws Exception {
    Answer r = query("/pix", "4711^^^&amp;1.2.40.0.34.99.4&amp;ISO");
    // Both communities' document uids must appear, so the query reached A and B.
    assertTrue(r.body.contains("ResponseStatusType:Success") && r.body.contains("1.2.40.0.34.99.4.100") && r.body.contains("1.2.40.0.34.99.5.100"), r.body);
    // B's part of the answer must be marked with B as its home community.
    assertTrue(r.body.contains("home=\"" + B + "\""), r.body);
    // For 9999 in A's domain, the error XDSUnknownPatientId is expected rather than an empty
    // success.
    assertTrue(query("/pix", "9999^^^&amp;1.2.40.0.34.99.4&amp;ISO").body.contains("XDSUnknownPatientId"));
  }

  @Test
  void patientOfAnotherDomainIsFirstLookedUpInTheLocalDomain() throws Exception {
    // The id is in the query resource's own domain, not A's or B's. The /local service must map it
    // through A's domain to reach both communities.
    Answer r = query("/local", "1001010170^^^&amp;1.2.40.0.10.1.4.3.1&amp;ISO");
    assertTrue(r.body.contains("1.2.40.0.34.99.4.100") && r.body.contains("1.2.40.0.34.99.5.100"), r.body);
    assertTrue(query("/local", "3003030390^^^&amp;1.2.40.0.10.1.4.3.1&amp;ISO").body.contains("XDSUnknownPatientId"));
  }

  @Test
  void queryGoesToTheCommunitiesPdqOrXcpdGive() throws Exception {
    // The same B-domain id is sent through PDQ and then through XCPD, and both must reach A and B.
    for (String path : new String[] { "/pdq", "/xcpd" }) {
      Answer r = query(path, "A4711^^^&amp;1.2.40.0.34.99.5&amp;ISO");
      assertTrue(r.body.contains("1.2.40.0.34.99.4.100") && r.body.contains("1.2.40.0.34.99.5.100"), path + ": " + r.body);
    }
    // With enforceHCIFromXcpd, only A's document may come back for this A-domain id.
    Answer own = query("/xcpdOwnCommunity", "4711^^^&amp;1.2.40.0.34.99.4&amp;ISO");
    assertTrue(own.body.contains("1.2.40.0.34.99.4.100") && !own.body.contains("1.2.40.0.34.99.5.100"), own.body);
    // 4712 must still succeed, but without B's document.
    Answer one = query("/pdq", "4712^^^&amp;1.2.40.0.34.99.4&amp;ISO");
    assertTrue(one.body.contains("ResponseStatusType:Success") && !one.body.contains("1.2.40.0.34.99.5.100"), one.body);
  }

  @Test
  void retrieveGoesToTheHomeCommunityOfEachDocument() throws Exception {
    // One request holds documents of two home communities, so both contents in the answer show it
    // was split per community and merged.
    Answer r = retrieve("urn:ihe:iti:2007:RetrieveDocumentSet", "<xdsb:RetrieveDocumentSetRequest xmlns:xdsb=\"urn:ihe:iti:xds-b:2007\">"
        + documentRequest(A, "1.2.40.0.34.99.4.7", "1.2.40.0.34.99.4.100") + documentRequest(B, "1.2.40.0.34.99.5.7", "1.2.40.0.34.99.5.100")
        + "</xdsb:RetrieveDocumentSetRequest>");
    assertTrue(r.body.contains("content of 1.2.40.0.34.99.4.100") && r.body.contains("content of 1.2.40.0.34.99.5.100"), r.body);
    // An imaging retrieve nests the DocumentRequest under study and series and goes through the
    // same /pix service. Only B's document is asked for.
    Answer img = retrieve("urn:ihe:rad:2009:RetrieveImagingDocumentSet", "<iherad:RetrieveImagingDocumentSetRequest xmlns:iherad=\"urn:ihe:rad:xdsi-b:2009\""
        + " xmlns:xdsb=\"urn:ihe:iti:xds-b:2007\"><iherad:StudyRequest studyInstanceUID=\"1.2.3\"><iherad:SeriesRequest seriesInstanceUID=\"1.2.3.4\">"
        + documentRequest(B, "1.2.40.0.34.99.5.7", "1.2.40.0.34.99.5.100") + "</iherad:SeriesRequest></iherad:StudyRequest><iherad:TransferSyntaxUIDList>"
        + "<iherad:TransferSyntaxUID>1.2.840.10008.1.2.1</iherad:TransferSyntaxUID></iherad:TransferSyntaxUIDList></iherad:RetrieveImagingDocumentSetRequest>");
    assertTrue(img.body.contains("content of 1.2.40.0.34.99.5.100"), img.body);
  }

  @Test
  void submissionGoesToTheCommunityOfItsHomeCommunityBlock() throws Exception {
    String uuid = "urn:uuid:" + UUID.randomUUID();
    // This is a new document uid (".101") for B's patient. The XDR homeCommunityBlock naming B is
    // inserted just before the end of the SOAP header.
    String pnr = RegistryFixture.pnr("A4711^^^&1.2.40.0.34.99.5&ISO", uuid, "1.2.40.0.34.99.5.101", "", "").replace("</soap:Header>",
        "<xdr:homeCommunityBlock xmlns:xdr=\"urn:ihe:iti:xdr:2014\"><xdr:homeCommunityId>" + B + "</xdr:homeCommunityId></xdr:homeCommunityBlock></soap:Header>");
    Answer r = GatewayTestSupport.postMultipart(gw, "/pix", pnr, RegistryFixture.document());
    assertTrue(r.body.contains("ResponseStatusType:Success"), r.body);
    // Retrieving the new uid from B shows that the submission was stored in B's community.
    Answer inB = retrieve("urn:ihe:iti:2007:RetrieveDocumentSet", "<xdsb:RetrieveDocumentSetRequest xmlns:xdsb=\"urn:ihe:iti:xds-b:2007\">"
        + documentRequest(B, "1.2.40.0.34.99.5.7", "1.2.40.0.34.99.5.101") + "</xdsb:RetrieveDocumentSetRequest>");
    assertTrue(inB.body.contains("ResponseStatusType:Success"), inB.body);
    assertFalse(inB.body.contains("XDSDocumentUniqueIdError"));
  }
}
