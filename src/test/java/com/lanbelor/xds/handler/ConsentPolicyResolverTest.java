package com.lanbelor.xds.handler;

import static com.lanbelor.xds.handler.ConsentEnforcementTest.ORG;
import static com.lanbelor.xds.handler.ConsentEnforcementTest.pid;
import static com.lanbelor.xds.handler.ConsentEnforcementTest.pnr;
import static com.lanbelor.xds.handler.ConsentEnforcementTest.register;
import static com.lanbelor.xds.handler.ConsentEnforcementTest.uid;
import static com.lanbelor.xds.handler.ConsentEnforcementTest.uuid;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.exception.SException;
import com.lanbelor.standin.XdsRegistryStandIn;
import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.susi.SusiGateway;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.handler.enforce.EnforceXdsBase;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ResolvePolicyFromBPPC and ResolvePolicyFromAPPC: the policy of the patient's newest approved consent document (or the
 * default) decides the query answer of a later enforcing handler.
 */
class ConsentPolicyResolverTest {

  static final String POLICY_SCHEME = "1.2.40.0.34.99.10";

  /** Test step: an enforcing handler that removes the denied documents of the query answer. */
  public static class EnforceQueryAnswer extends EnforceXdsBase {
    @Override
    public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {
      enforceXdsObj(enforceDocCfg(), false, trans, trans.queryResponseParser().getDocs(), "documents", null, trans.queryResponseParser(), null);
      return HandlerTerminationCondition.CONTINUE;
    }
  }

  static XdsRegistryStandIn registry;
  static SusiGateway gw;

  /** a consent document naming the policy, created then (yyyyMMdd) */
  static String consent(String pid, String policy, String created, boolean appc) throws Exception {
    String event = "<rim:Classification id=\"cl7\" classificationScheme=\"urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4\" classifiedObject=\"Doc\""
        + " nodeRepresentation=\"" + policy + "\"><rim:Slot name=\"codingScheme\"><rim:ValueList><rim:Value>" + POLICY_SCHEME
        + "</rim:Value></rim:ValueList></rim:Slot></rim:Classification>";
    String s = pnr(pid, ORG, uuid(), uid(), event, "").replace("20250301101500", created + "101500");
    if (!appc)
      return s.replace("18842-5", "57016-8");
    String xacml = Files.readString(Path.of("config/policies/" + policy + ".xml"));
    return s.replace("11490-0", "57016-8").replace("urn:example:doc", "urn:ihe:iti:appc:2016:consent")
        .replace("PGRvYy8+", Base64.getEncoder().encodeToString(xacml.getBytes(StandardCharsets.UTF_8)));
  }

  static String query(String path, String pid) throws Exception {
    return GatewayTestSupport.postSoap12(gw, path, GatewayTestSupport.resource("/soap/stored-query-rq.xml")
        .replace("4711^^^&amp;1.2.40.0.10.1.4.3.1&amp;ISO", pid)).body;
  }

  static String service(String path, String resolver) {
    return ConsentEnforcementTest.service(path, resolver + "<handler key=\"enforce\" step=\"response\" class=\"" + EnforceQueryAnswer.class.getName()
        + "\" assertionType=\"HCP\"/>");
  }

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    registry = new XdsRegistryStandIn(0, ConsentEnforcementTest.REPO, null, null);
    String url = "http://127.0.0.1:" + registry.start() + "/";
    ConsentEnforcementTest.regUrl = url;
    gw = GatewayTestSupport.start(dir, ConsentEnforcementTest.common(url)
        + service("/bppc", "<handler key=\"bppc\" step=\"response\" class=\"com.lanbelor.xds.handler.enforce.resolve.ResolvePolicyFromBPPC\""
            + " defaultPolicy=\"consent-default\"><item key=\"bppcCode\" code=\"57016-8\" scheme=\"2.16.840.1.113883.6.1\" policyScheme=\""
            + POLICY_SCHEME + "\"/></handler>")
        + service("/appc", "<handler key=\"appc\" step=\"response\" class=\"com.lanbelor.xds.handler.enforce.resolve.ResolvePolicyFromAPPC\""
            + " defaultPolicy=\"consent-default\" policyScheme=\"" + POLICY_SCHEME + "\"/>"));
  }

  @AfterAll
  static void stop() throws Exception {
    gw.stop();
    registry.stop();
  }

  @Test
  void newestApprovedBppcDecides() throws Exception {
    String none = pid(), optOut = pid(), optInAgain = pid();
    String doc = uid();
    register(pnr(none, ORG, uuid(), doc, "", ""));
    assertTrue(query("/bppc", none).contains(doc), "default policy: released");
    register(pnr(optOut, ORG, uuid(), doc = uid(), "", ""));
    register(consent(optOut, "consent-default", "20240101", false));
    register(consent(optOut, "consent-opt-out", "20250101", false));
    String a = query("/bppc", optOut);
    assertTrue(a.contains("ResponseStatusType:Success") && !a.contains(doc), a);
    register(pnr(optInAgain, ORG, uuid(), doc = uid(), "", ""));
    register(consent(optInAgain, "consent-opt-out", "20240101", false));
    register(consent(optInAgain, "consent-default", "20250101", false));
    assertTrue(query("/bppc", optInAgain).contains(doc), "the newer consent wins");
  }

  @Test
  void policyOfTheApprovedAppcDecides() throws Exception {
    String none = pid(), optOut = pid(), doc = uid(), other = uid();
    register(pnr(none, ORG, uuid(), doc, "", ""));
    assertTrue(query("/appc", none).contains(doc), "default policy: released");
    register(pnr(optOut, ORG, uuid(), other, "", ""));
    register(consent(optOut, "consent-opt-out", "20250101", true));
    String a = query("/appc", optOut);
    assertTrue(a.contains("ResponseStatusType:Success"), a);
    assertFalse(a.contains(other), a);
  }
}
