/*
 * Starts a gateway with three XCA responding-gateway services in front of an XdsRegistryStandIn
 * that holds one submission, then posts cross-gateway queries to them over SOAP 1.2. The services
 * differ only in configuration: /rsp answers with the local community as home, /rspSaml takes the
 * home ID from a SAML attribute of the request, and /rspDown points at an address with no listener
 * and names an exception info key. The registry and gateway are created once for the class and
 * shared by all tests.
 */
package com.lanbelor.xds.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.standin.XdsRegistryStandIn;
import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.susi.GatewayTestSupport.Answer;
import com.lanbelor.susi.SusiGateway;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** XCA responding gateway: an ITI-38 request goes to the community's registry, its answer comes back as ITI-38 response. */
class RespondingGatewayRegistryStoredQueryForwardHandlerTest {

  static XdsRegistryStandIn registry;
  static SusiGateway gw;

  /**
   * extra is spliced in right after the handler's class attribute, so it must close the start tag
   * itself: either a bare ">" or more attributes ending in ">", optionally followed by child
   * elements.
   */
  static String service(String path, String registryUrl, String extra) {
    return "<service key=\"" + path.substring(1) + "\" path=\"" + path + "\" class=\"com.lanbelor.xds.service.XdsService\">"
        + "<handler key=\"rgw\" class=\"com.lanbelor.xds.handler.RespondingGatewayRegistryStoredQueryForwardHandler\"" + extra
        + "<wse key=\"registry\" url=\"" + registryUrl + "\"/></handler></service>";
  }

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    Path data = Files.createDirectories(dir.resolve("registry"));
    // The submission is stored with its XOP include replaced by inline Base64 content, so the
    // registry's data holds the document bytes themselves.
    Files.writeString(data.resolve("pnr.xml"), GatewayTestSupport.resource("/xds/pnr-rq.xml").replace(
        "<xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:doc1@example.org\"/>",
        Base64.getEncoder().encodeToString("a document".getBytes(StandardCharsets.UTF_8))));
    registry = new XdsRegistryStandIn(0, null, null, data.toFile());
    String url = "http://127.0.0.1:" + registry.start() + "/xds";
    String dead;
    // A port that is bound and at once released gives an address with no server started on it, so
    // forwarding from /rspDown fails to connect.
    try (ServerSocket s = new ServerSocket(0)) {
      dead = "http://127.0.0.1:" + s.getLocalPort() + "/xds";
    }
    gw = GatewayTestSupport.start(dir, "<communities><community key=\"home\" communityID=\"urn:oid:1.2.3.1\" local=\"true\"/></communities>"
        + service("/rsp", url, ">")
        + service("/rspSaml", url, "><item key=\"homeCommunityIDAssertionAttribute\" class=\"com.lanbelor.susi.security.cfg.values.SAMLStringAttribute\""
            + " attribute=\"urn:ihe:iti:xca:2010:homeCommunityId\"/>")
        + service("/rspDown", dead, " exceptionInfoKey=\"XDSUnavailableCommunity\">"));
  }

  @AfterAll
  static void stop() throws Exception {
    gw.stop();
    registry.stop();
  }

  static Answer crossGatewayQuery(String path, String securityHeader) throws Exception {
    // Turns the stored-query sample into a cross-gateway query by swapping the action and putting
    // in the patient ID held in the registry's data; the optional security header goes at the
    // start of the SOAP header.
    return GatewayTestSupport.postSoap12(gw, path, GatewayTestSupport.resource("/soap/stored-query-rq.xml")
        .replace(">urn:ihe:iti:2007:RegistryStoredQuery<", ">urn:ihe:iti:2007:CrossGatewayQuery<")
        .replace("4711^^^&amp;1.2.40.0.10.1.4.3.1&amp;ISO", "4711^^^&amp;1.2.40.0.34.99.4&amp;ISO")
        .replace("<soap:Header>", "<soap:Header>" + securityHeader));
  }

  @Test
  void answersFromTheRegistryAsCrossGatewayQueryResponseOfTheLocalCommunity() throws Exception {
    Answer r = crossGatewayQuery("/rsp", "");
    assertEquals(200, r.status, r.body);
    assertTrue(r.body.contains(">urn:ihe:iti:2007:CrossGatewayQueryResponse<") && r.body.contains("ResponseStatusType:Success"), r.body);
    // The returned document's home attribute carries the ID of the community configured as local.
    assertTrue(r.body.contains("home=\"urn:oid:1.2.3.1\" id=\"urn:uuid:11111111-1111-4111-8111-111111111111\""), r.body);
    assertTrue(r.body.contains(">urn:uuid:0b3a5f6e-6f0e-4a7e-9d1c-2f4c1f7a9e01</wsa:MessageID>"), r.body);
  }

  @Test
  void takesTheHomeCommunityIdFromTheAssertion() throws Exception {
    Answer r = crossGatewayQuery("/rspSaml", GatewayTestSupport.resource("/xds/saml-header.xml").replace("</saml2:AttributeStatement>",
        "<saml2:Attribute Name=\"urn:ihe:iti:xca:2010:homeCommunityId\"><saml2:AttributeValue>urn:oid:1.2.3.5</saml2:AttributeValue>"
            + "</saml2:Attribute></saml2:AttributeStatement>"));
    assertEquals(200, r.status, r.body);
    // Once the SAML attribute is configured, its value replaces the local community's ID in the
    // home attributes.
    assertTrue(r.body.contains("home=\"urn:oid:1.2.3.5\"") && !r.body.contains("home=\"urn:oid:1.2.3.1\""), r.body);
  }

  @Test
  void unreachableRegistryIsAnsweredWithTheConfiguredError() throws Exception {
    Answer r = crossGatewayQuery("/rspDown", "");
    // The failed connection comes back as a Failure response with the configured error code and
    // without any registry objects.
    assertTrue(r.body.contains("errorCode=\"XDSUnavailableCommunity\"") && r.body.contains("ResponseStatusType:Failure"), r.body);
    assertFalse(r.body.contains("ExtrinsicObject"), r.body);
  }
}
