/*
 * Runs one gateway whose services each end in an echo mock handler, so the handlers under test can
 * be observed without a backend. ProbeHandler records what it reads into its static RECORD, which
 * the tests then assert. The metadataCache object is declared at gateway level, so entries stored
 * by /cacheSubmit are visible to the resolver in /cacheRetrieve.
 */
package com.lanbelor.xds.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.susi.GatewayTestSupport.Answer;
import com.lanbelor.susi.SusiGateway;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Handlers that keep metadata for later handlers, and the removal of policy sets from retrieved policies. */
class MetadataCacheAndPolicyTest {

  static SusiGateway gw;
  static String pnr;
  static Map<String, byte[]> cda;

  static String service(String path, String handlers) {
    // The handlers under test are placed before the mock, which runs at dispatch and answers the
    // request.
    return "<service key=\"" + path.substring(1) + "\" path=\"" + path + "\" class=\"com.lanbelor.xds.service.XdsService\">" + handlers
        + "<handler key=\"echo\" step=\"dispatch\" class=\"com.lanbelor.xds.handler.artifact.XDSMockTestHandler\"/></service>";
  }

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    // /cacheSubmit stores classCode under the mandatory uniqueId key, /cacheRetrieve resolves
    // DOC.classCode from the cache into ProbeHandler's "resolver" record, and /removePolicy, at
    // the response step, strips policy sets whose ID matches acp:rsp:06:.* and references to the
    // listed policy.
    gw = GatewayTestSupport.start(dir, "<object key=\"metadataCache\" class=\"com.lanbelor.cache.SusiMemoryCacheProvider\"/>"
        + service("/dump", "<handler key=\"dump\" class=\"com.lanbelor.xds.handler.XDSDocDumper\"/>"
            + "<handler key=\"probe\" class=\"com.lanbelor.xds.handler.ProbeHandler\" read=\"uniqueId,classCode\"/>")
        + service("/cacheSubmit", "<handler key=\"cache\" class=\"com.lanbelor.xds.handler.XdsMetadataCacheHandler\" addGlobalPatientID=\"false\">"
            + "<object key=\"uid\" class=\"com.lanbelor.xds.cache.XdsCacheItemCfg\" type=\"DOC\" tag=\"uniqueId\" mandatory=\"true\"/>"
            + "<object key=\"cls\" class=\"com.lanbelor.xds.cache.XdsCacheItemCfg\" type=\"DOC\" tag=\"classCode\"/></handler>")
        + service("/cacheRetrieve", "<object key=\"classResolver\" class=\"com.lanbelor.xds.cfg.XdsValuesResolver\" attribute=\"DOC.classCode\"/>"
            + "<handler key=\"probe\" class=\"com.lanbelor.xds.handler.ProbeHandler\" resolver=\"classResolver\"/>")
        + service("/removePolicy", "<handler key=\"rm\" step=\"response\" class=\"com.lanbelor.xds.handler.XdsRemovePolicyFromRetrieveRsp\">"
            + "<list key=\"removePolicySetIdRegEx\"><item key=\"acp:rsp:06:.*\"/></list>"
            + "<list key=\"removePolicySetReference\"><item key=\"urn:example:referenced-policy\"/></list></handler>"));
    pnr = GatewayTestSupport.resource("/xds/pnr-rq.xml");
    cda = Map.of("doc1@example.org", GatewayTestSupport.resource("/xds/bppc-cda.xml").getBytes(StandardCharsets.UTF_8));
  }

  @AfterAll
  static void stop() throws Exception {
    gw.stop();
  }

  @BeforeEach
  void clear() {
    // RECORD is static, so a value left by an earlier test could otherwise satisfy an assertion.
    ProbeHandler.RECORD.clear();
  }

  @Test
  void dumpsFirstDocumentIntoTransactionCache() throws Exception {
    assertEquals(200, GatewayTestSupport.postMultipart(gw, "/dump", pnr, cda).status);
    // XDSDocDumper has put the first document's metadata where ProbeHandler can read it within the
    // same transaction.
    assertEquals("1.2.40.0.34.99.1.2.1001", ProbeHandler.RECORD.get("uniqueId"));
    assertEquals("18842-5", ProbeHandler.RECORD.get("classCode"));
  }

  @Test
  void cachedMetadataIsReadBackByAResolverOfALaterRetrieve() throws Exception {
    assertEquals(200, GatewayTestSupport.postMultipart(gw, "/cacheSubmit", pnr, cda).status);
    // This only works after the submit above in the same test, since the cache is the sole link
    // between the two services.
    assertEquals(200, GatewayTestSupport.postSoap12(gw, "/cacheRetrieve", GatewayTestSupport.resource("/xds/retrieve-rq.xml")).status);
    assertEquals("18842-5", ProbeHandler.RECORD.get("resolver"));
  }

  @Test
  void removesConfiguredPolicySetsFromEachRetrievedPolicy() throws Exception {
    String rsp = GatewayTestSupport.resource("/xds/retrieve-rsp.xml");
    // Copies the first DocumentResponse, gives it uniqueId 1002 and content ID policy2@, and
    // appends it, so the response carries two policies.
    String second = rsp.substring(rsp.indexOf("<xdsb:DocumentResponse>"), rsp.indexOf("</xdsb:RetrieveDocumentSetResponse>"))
        .replace("1.2.40.0.34.99.1.2.1001", "1.2.40.0.34.99.1.2.1002").replace("policy@", "policy2@");
    byte[] policy = GatewayTestSupport.resource("/xds/policy.xml").getBytes(StandardCharsets.UTF_8);
    Answer a = GatewayTestSupport.postMultipart(gw, "/removePolicy", rsp.replace("</xdsb:RetrieveDocumentSetResponse>", second
        + "</xdsb:RetrieveDocumentSetResponse>"), Map.of("policy@example.org", policy, "policy2@example.org", policy));
    assertEquals(200, a.status, a.body);
    // A body holding custom-1 twice splits into three parts, so 2 shows the kept set survives in
    // both policies.
    assertEquals(2, a.body.split("PolicySetId=\"custom-1\"").length - 1, a.body);
    // acp:rsp:06:hospital matches the configured regex, and the referenced policy is removed from
    // both.
    assertFalse(a.body.contains("acp:rsp:06:hospital") || a.body.contains("urn:example:referenced-policy"), a.body);
  }
}
