/*
 * Checks that the consent handlers pick the policy for the event-code handler, with
 * XdsSetEventCodeFromPolicy marking the query answer by that policy. A static setup starts an
 * XdsRegistryStandIn and a gateway with two query services, /bppc and /appc. The setup also copies
 * the policy files into a temporary folder that the gateway reads. Each test registers reports and
 * consents for fresh patients through ConsentEnforcementTest's static helpers, then queries one
 * service. The tests check whether HOSPITAL_FLAG or another event code shows up. setup must run
 * first, since the helpers reach the registry through the shared static regUrl.
 */
package com.lanbelor.xds.handler;

import static com.lanbelor.xds.handler.ConsentEnforcementTest.ORG;
import static com.lanbelor.xds.handler.ConsentEnforcementTest.pid;
import static com.lanbelor.xds.handler.ConsentEnforcementTest.pnr;
import static com.lanbelor.xds.handler.ConsentEnforcementTest.register;
import static com.lanbelor.xds.handler.ConsentEnforcementTest.uid;
import static com.lanbelor.xds.handler.ConsentEnforcementTest.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.standin.XdsRegistryStandIn;
import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.susi.SusiGateway;

import java.io.File;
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
 * default) is stored for the later handlers; XdsSetEventCodeFromPolicy flags the query answer's documents by it.
 */
class ConsentPolicyResolverTest {

  /**
   * Coding scheme of the policy classification that consent() writes; the BPPC handler item and
   * the APPC handler are configured with the same value, so the tests only pass while all three
   * agree.
   */
  static final String POLICY_SCHEME = "1.2.40.0.34.99.10";
  /** the event code that the hospital scenario of a policy (acp:rsp:06) gives a hospital report */
  static final String HOSPITAL_FLAG = "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.6";
  /**
   * A facility classification with node KHS. hospitalReport() passes it to pnr as the extra
   * classification XML.
   */
  static final String KHS = "<rim:Classification id=\"cl8\" classificationScheme=\"urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1\" classifiedObject=\"Doc\""
      + " nodeRepresentation=\"KHS\"><rim:Slot name=\"codingScheme\"><rim:ValueList><rim:Value>1.3.6.1.4.1.19376.3.276.1.5.2"
      + "</rim:Value></rim:ValueList></rim:Slot></rim:Classification>";

  /**
   * Started once in start() and shared by all tests; each test keeps its data apart by using new
   * patient ids from pid().
   */
  static XdsRegistryStandIn registry;
  static SusiGateway gw;
  static Path policies;

  /** a consent document naming the policy of that file of the policy folder, created then (yyyyMMdd) */
  static String consent(String pid, String policyFile, String created, boolean appc) throws Exception {
    String xacml = Files.readString(policies.resolve(policyFile + ".xml"));
    // Takes the first PolicySetId attribute from the XACML file. For example, PolicySetId="p1"
    // gives "p1", which becomes the event code node of the consent. (?s) lets .* cross line
    // breaks; a file with no PolicySetId would leave the whole XML in place.
    String policy = xacml.replaceFirst("(?s).*?PolicySetId=\"([^\"]*)\".*", "$1");
    String event = "<rim:Classification id=\"cl7\" classificationScheme=\"urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4\" classifiedObject=\"Doc\""
        + " nodeRepresentation=\"" + policy + "\"><rim:Slot name=\"codingScheme\"><rim:ValueList><rim:Value>" + POLICY_SCHEME
        + "</rim:Value></rim:ValueList></rim:Slot></rim:Classification>";
    // Sets the creation time so consents of one patient can be told apart, for example "20240101"
    // becomes "20240101101500".
    String s = pnr(pid, ORG, uuid(), uid(), event, "").replace("20250301101500", created + "101500");
    // A BPPC consent only swaps the class code 18842-5 for 57016-8, the bppcCode configured for
    // /bppc.
    if (!appc)
      return s.replace("18842-5", "57016-8");
    // An APPC consent swaps 11490-0 instead and sets the APPC consent format. It also puts the
    // Base64 of the policy file in place of the encoded body, so the document carries the policy
    // itself.
    return s.replace("11490-0", "57016-8").replace("urn:example:doc", "urn:ihe:iti:appc:2016:consent")
        .replace("PGRvYy8+", Base64.getEncoder().encodeToString(xacml.getBytes(StandardCharsets.UTF_8)));
  }

  /** registers a discharge report of a hospital stay (facility KHS, class BRI) of the patient */
  static void hospitalReport(String pid) throws Exception {
    // In the replacement, "$11.3.6..." is group 1 followed by the literal "1.3.6...". Java reads a
    // second digit as part of the group reference only when such a group exists, and this pattern
    // has one group. So the class becomes BRI and its codingScheme value is replaced.
    register(pnr(pid, ORG, uuid(), uid(), KHS, "").replaceFirst("18842-5(\">\\s*<rim:Slot name=\"codingScheme\"><rim:ValueList><rim:Value>)[^<]*",
        "BRI$11.3.6.1.4.1.19376.3.276.1.5.8"));
  }

  /** the patient's query answer, which must succeed */
  static String query(String path, String pid) throws Exception {
    // Puts the patient id into the stored-query template; the template's '&' signs are written as
    // &amp;.
    String a = GatewayTestSupport.postSoap12(gw, path, GatewayTestSupport.resource("/soap/stored-query-rq.xml")
        .replace("4711^^^&amp;1.2.40.0.10.1.4.3.1&amp;ISO", pid)).body;
    assertTrue(a.contains("ResponseStatusType:Success"), a);
    return a;
  }

  /**
   * Adds the event-code handler after the resolver handler. Both run at the response step, and the
   * resolver must store its policy before XdsSetEventCodeFromPolicy reads it.
   */
  static String service(String path, String resolver) {
    return ConsentEnforcementTest.service(path, resolver + "<handler key=\"eventCodes\" step=\"response\" class=\"com.lanbelor.xds.handler.XdsSetEventCodeFromPolicy\"/>");
  }

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    // The policy folder lives in the temp dir so patient-policy.xml can be added without touching
    // config/policies.
    policies = Files.createDirectories(dir.resolve("policies"));
    Files.copy(Path.of("config/policies/consent-default.xml"), policies.resolve("consent-default.xml"));
    Files.writeString(policies.resolve("patient-policy.xml"), GatewayTestSupport.resource("/xds/policy.xml"));
    registry = new XdsRegistryStandIn(0, ConsentEnforcementTest.REPO, null, null);
    String url = "http://127.0.0.1:" + registry.start() + "/";
    ConsentEnforcementTest.regUrl = url;
    // Swaps the absolute config/policies path in the shared configuration for the temp folder, so
    // both resolvers load consent-default and patient-policy from there.
    gw = GatewayTestSupport.start(dir, ConsentEnforcementTest.common(url).replace(new File("config/policies").getAbsolutePath(), policies.toString())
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
    // There are three cases. "none" has no consent and falls back to the default. "mine" has a
    // default consent from 2024 and a patient policy from 2025, so it gets the flag.
    // "defaultAgain" has them the other way round, so it gets no flag.
    String none = pid(), mine = pid(), defaultAgain = pid();
    hospitalReport(none);
    assertFalse(query("/bppc", none).contains(HOSPITAL_FLAG), "default policy: no scenario");
    hospitalReport(mine);
    register(consent(mine, "consent-default", "20240101", false));
    register(consent(mine, "patient-policy", "20250101", false));
    assertTrue(query("/bppc", mine).contains(HOSPITAL_FLAG), "the newer consent's policy has the hospital scenario");
    hospitalReport(defaultAgain);
    register(consent(defaultAgain, "patient-policy", "20240101", false));
    register(consent(defaultAgain, "consent-default", "20250101", false));
    assertFalse(query("/bppc", defaultAgain).contains(HOSPITAL_FLAG), "the newer consent wins");
  }

  @Test
  void policyOfTheApprovedAppcDecides() throws Exception {
    // The APPC service has the same two cases as BPPC: no consent falls back to the default, and
    // an APPC carrying the patient policy gets the flag.
    String none = pid(), mine = pid();
    hospitalReport(none);
    assertFalse(query("/appc", none).contains(HOSPITAL_FLAG), "default policy: no scenario");
    hospitalReport(mine);
    register(consent(mine, "patient-policy", "20250101", true));
    assertTrue(query("/appc", mine).contains(HOSPITAL_FLAG));
  }

  @Test
  void documentsOfThePatientsOwnUseCaseGetItsEventCode() throws Exception {
    String pid = pid();
    // Registers one document with the fixed unique id 1.2.40.0.34.99.1.2.1001 and one with a fresh
    // id. Only the first is expected to get the policy's own use-case code custom-1.
    register(pnr(pid, ORG, uuid(), "1.2.40.0.34.99.1.2.1001", "", ""));
    register(pnr(pid, ORG, uuid(), uid(), "", ""));
    register(consent(pid, "patient-policy", "20250101", false));
    String a = query("/bppc", pid);
    // Counts matches by splitting: n matches give n+1 parts. This holds only because the answer
    // does not end with the match, since split drops trailing empty parts.
    assertEquals(1, a.split("nodeRepresentation=\"custom-1\"").length - 1, a);
    // Cuts from the last "ExtrinsicObject " before the fixed unique id up to that id. This is the
    // part of the answer that belongs to that document, so custom-1 must be found there and not on
    // the other entry.
    String named = a.substring(a.lastIndexOf("ExtrinsicObject ", a.indexOf("1.2.40.0.34.99.1.2.1001")), a.indexOf("1.2.40.0.34.99.1.2.1001"));
    assertTrue(named.contains("nodeRepresentation=\"custom-1\"") && a.contains("My doctors") && a.contains("urn:oid:1.2.276.0.76.3.1.250.12.1.0.9"), a);
  }
}
