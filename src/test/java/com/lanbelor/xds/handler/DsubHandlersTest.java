/*
 * Tests three DSUB handlers against an XdsRegistryStandIn loaded from
 * src/test/resources/dsub/registry. The registry serves as both query endpoint and broker and
 * records every Notify it gets. The register request from the resources goes to /notify (wrapped
 * by notify()), /publishExt or /publish. publish() posts it and returns the single new Notify.
 * ids() and text() then read entry ids, producer and topic out of it. Because notifications pile
 * up across tests, each check counts them before posting.
 */
package com.lanbelor.xds.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.standin.XdsRegistryStandIn;
import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.susi.GatewayTestSupport.Answer;
import com.lanbelor.susi.SusiGateway;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DSUB handlers against the stand-in registry (which holds documents A, B and C) that is also the broker. The
 * submission has new documents N and M with N RPLC A, M APND N, M signs B and M NonVersioningUpdate C: only A and C
 * (targets of the four relation types that the submission lacks) are to be fetched.
 */
class DsubHandlersTest {

  /**
   * Namespaces for ebRIM objects and WS-Notification elements, used to find elements whatever
   * prefix the messages use.
   */
  static final String RIM = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", WSN = "http://docs.oasis-open.org/wsn/b-2";
  /**
   * Entry ids as in the registry folder and register-rq.xml; A and C are expected to be fetched, N
   * and M are submitted.
   */
  static final String A = "urn:uuid:d5b00000-0000-4000-8000-00000000000a", N = "urn:uuid:d5b00000-0000-4000-8000-000000000001",
      M = "urn:uuid:d5b00000-0000-4000-8000-000000000002", C = "urn:uuid:d5b00000-0000-4000-8000-00000000000c";

  static XdsRegistryStandIn registry;
  static SusiGateway gw;
  static String rq;
  static Answer answer;

  /**
   * The service key is the path without its leading '/', for example "/notify" gives "notify";
   * handler names in error bodies appear as handler:<key>.
   */
  static String service(String path, String handlers) {
    return "<service key=\"" + path.substring(1) + "\" path=\"" + path + "\" class=\"com.lanbelor.xds.service.XdsService\">" + handlers + "</service>";
  }

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    registry = new XdsRegistryStandIn(0, null, null, new File("src/test/resources/dsub/registry"));
    String url = "http://127.0.0.1:" + registry.start() + "/";
    // queryWse and brokerWse share one URL, so the same registry answers the handlers' lookups and
    // receives the notifications.
    gw = GatewayTestSupport.start(dir, "<wse key=\"queryWse\" url=\"" + url + "\"/><wse key=\"brokerWse\" url=\"" + url + "\"/>"
        + service("/notify", "<handler key=\"ext\" class=\"com.lanbelor.xds.handler.DSUBNotifyAndExtendAssociatedButMissingDocs\"/>"
            + "<handler key=\"fwd\" step=\"dispatch\" class=\"com.lanbelor.xds.handler.ForwardXdsSoapToWse\" wse=\"brokerWse\"/>")
        + service("/publishExt", "<handler key=\"pub\" class=\"com.lanbelor.xds.handler.DSUBPublishAndExtendAssociatedButMissingDocs\">"
            + "<attr name=\"DsubProducerReference\" value=\"https://publisher.example.org/dsub\"/></handler>"
            + "<handler key=\"fwd\" step=\"dispatch\" class=\"com.lanbelor.xds.handler.ForwardXdsSoapToWse\" wse=\"queryWse\"/>")
        + service("/publish", "<handler key=\"pub\" step=\"dispatch\" class=\"com.lanbelor.xds.handler.RegisterDocumentSet2DsubPublishRequestHandler\">"
            + "<wse key=\"broker\" url=\"" + url + "\"/></handler>"));
    rq = GatewayTestSupport.resource("/dsub/register-rq.xml");
  }

  @AfterAll
  static void stop() throws Exception {
    gw.stop();
    registry.stop();
  }

  /** the register request as a DSUB Notify (ITI-53, full document entry) of the same objects */
  static String notify(String submission) {
    // Takes the SubmitObjectsRequest up to the end of the SOAP body; both markers must be present,
    // since indexOf's -1 would make substring throw.
    String sor = submission.substring(submission.indexOf("<lcm:SubmitObjectsRequest"), submission.indexOf("</soap:Body>"));
    // Changes the SOAP action to Notify and wraps the same objects in a Notify with subscription
    // reference, FullDocumentEntry topic and producer reference.
    return submission.replace("urn:ihe:iti:2007:RegisterDocumentSet-b", "http://docs.oasis-open.org/wsn/bw-2/NotificationConsumer/Notify")
        .replace(sor, "<wsnt:Notify xmlns:wsnt=\"" + WSN + "\"><wsnt:NotificationMessage><wsnt:SubscriptionReference><wsa:Address>"
            + "https://broker.example.org/sub/1</wsa:Address></wsnt:SubscriptionReference><wsnt:Topic Dialect="
            + "\"http://docs.oasis-open.org/wsn/t-1/TopicExpression/Simple\">ihe:FullDocumentEntry</wsnt:Topic><wsnt:ProducerReference>"
            + "<wsa:Address>https://broker.example.org</wsa:Address></wsnt:ProducerReference><wsnt:Message>" + sor
            + "</wsnt:Message></wsnt:NotificationMessage></wsnt:Notify>");
  }

  /** posts the request and returns the one Notify the broker received for it */
  static Element publish(String path, String envelope, int status) throws Exception {
    // Taking the size first lets the check confirm that exactly one Notify came in for this post
    // and return it by index.
    int before = registry.notifications().size();
    // Keeps the answer in the static field so a test can also check the gateway's reply body.
    answer = GatewayTestSupport.postSoap12(gw, path, envelope);
    assertEquals(status, answer.status, answer.body);
    assertEquals(before + 1, registry.notifications().size());
    return registry.notifications().get(before);
  }

  /**
   * Returns the id attributes in document order, so tests can check order as well as content.
   */
  static List<String> ids(Element e, String ns, String name) {
    List<String> l = new ArrayList<>();
    NodeList nl = e.getElementsByTagNameNS(ns, name);
    for (int i = 0; i < nl.getLength(); i++)
      l.add(((Element) nl.item(i)).getAttribute("id"));
    return l;
  }

  static String text(Element e, String ns, String name) {
    // Takes the first matching element; if it is missing, item(0) is null and the call fails the
    // test with a NullPointerException.
    return e.getElementsByTagNameNS(ns, name).item(0).getTextContent().trim();
  }

  @Test
  void notifyIsForwardedWithTheReplacedDocumentFromTheRegistry() throws Exception {
    Element n = publish("/notify", notify(rq), 202);
    List<String> docs = ids(n, RIM, "ExtrinsicObject");
    // The submitted N and M keep their order at the front, and the fetched A and C follow in any
    // order.
    assertEquals(List.of(N, M), docs.subList(0, 2), "fetched entries follow the submitted ones");
    assertEquals(Set.of(A, C), Set.copyOf(docs.subList(2, docs.size())));
    assertEquals(4, docs.size());
    assertEquals(6, ids(n, RIM, "Association").size());
    assertEquals("ihe:FullDocumentEntry", text(n, WSN, "Topic"));
  }

  @Test
  void notifyFailsWhenTheRegistryLacksATargetAndReachesNoBroker() throws Exception {
    int before = registry.notifications().size();
    // Points the association that targeted A at an id the registry lacks. The ext handler fails
    // with 500, and the unchanged notification count shows the forwarder never ran.
    String unknown = notify(rq).replace("targetObject=\"" + A, "targetObject=\"urn:uuid:d5b00000-0000-4000-8000-0000000000ff");
    Answer a = GatewayTestSupport.postSoap12(gw, "/notify", unknown);
    assertEquals(500, a.status);
    assertTrue(a.body.contains("handler:ext"), a.body);
    assertEquals(before, registry.notifications().size());
  }

  @Test
  void publishCarriesTheSubmissionWithTheMissingDocumentAndRegisters() throws Exception {
    // The gateway returns the registry's register answer; the Notify it sent carries the
    // submission with the fetched A and C and the configured DsubProducerReference.
    Element n = publish("/publishExt", rq, 200);
    assertTrue(answer.body.contains("ResponseStatusType:Success"), "the registry's answer: " + answer.body);
    assertEquals(4, ids(n, RIM, "ExtrinsicObject").size());
    assertEquals(Set.of(N, M, A, C), Set.copyOf(ids(n, RIM, "ExtrinsicObject")));
    assertEquals("https://publisher.example.org/dsub", text(n, WSN, "ProducerReference"));
    assertEquals(1, n.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0", "SubmitObjectsRequest").getLength());
  }

  @Test
  void registerRequestIsPublishedAsNotifyWithTheSourceIdAsProducer() throws Exception {
    // Nothing is fetched here, so only N and M are sent; the producer is expected to be the
    // submission's source id.
    Element n = publish("/publish", rq, 202);
    assertEquals(List.of(N, M), ids(n, RIM, "ExtrinsicObject"));
    assertEquals("urn:oid:1.2.40.0.34.99.1", text(n, WSN, "ProducerReference"));
    Element message = (Element) n.getElementsByTagNameNS(WSN, "Message").item(0);
    // The wildcard lookup returns descendants in document order, so item(0) is the first element
    // inside Message, whatever its namespace.
    assertEquals("SubmitObjectsRequest", message.getElementsByTagNameNS("*", "*").item(0).getLocalName());
  }
}
