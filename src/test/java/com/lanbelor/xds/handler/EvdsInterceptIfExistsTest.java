/*
 * Checks the intercept variant that filters by requester rather than by consent author. The
 * registry is filled with the shared patients of EvdsInterceptTest, and a loopback TCP listener
 * collects framed audit messages into AUDITS. One gateway exposes two services: /evds runs the
 * intercept and then forwards, and /q forwards plainly while its response fills the metadata
 * cache. The retrieve test must query /q before retrieving through /evds, because the retrieve
 * check reads document metadata from that shared cache. AUDITS is cleared before each test, so a
 * null result from a short poll at the end proves no second audit arrived.
 */
package com.lanbelor.xds.handler;

import static com.lanbelor.xds.handler.EvdsInterceptTest.ORG_A;
import static com.lanbelor.xds.handler.EvdsInterceptTest.ORG_B;
import static com.lanbelor.xds.handler.EvdsInterceptTest.P1;
import static com.lanbelor.xds.handler.EvdsInterceptTest.P2;
import static com.lanbelor.xds.handler.EvdsInterceptTest.b64;
import static com.lanbelor.xds.handler.EvdsInterceptTest.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.standin.XdsRegistryStandIn;
import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.susi.GatewayTestSupport.Answer;
import com.lanbelor.susi.SusiGateway;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XdsEVDSIntercept_IfEVDS_ExistsAndAuthorNotEqual: when the patient has an approved BPPC of the event code, a query
 * answer keeps only the documents of the requesting organisation, and one audit is sent (syslog TCP); a retrieve of
 * another organisation's document is denied; without such a BPPC the answer is left as it is.
 */
class EvdsInterceptIfExistsTest {

  static XdsRegistryStandIn registry;
  static SusiGateway gw;
  static ServerSocket tcp;
  /**
   * Filled by the listener thread and drained by the tests; poll with a timeout waits for an audit
   * that may be sent after the HTTP answer has already returned.
   */
  static final BlockingQueue<String> AUDITS = new LinkedBlockingQueue<String>();

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    registry = new XdsRegistryStandIn(0, null, null, null);
    int regPort = registry.start();
    EvdsInterceptTest.registerPatients(regPort);
    // Port 0 lets the system choose a free port, which getLocalPort later writes into the audit
    // configuration; the socket binds to loopback only, with a backlog of 5.
    tcp = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread(() -> {
      try {
        // The loop only ends when stop closes the server socket, which makes accept throw into the
        // catch below.
        while (true)
          try (Socket s = tcp.accept(); InputStream in = s.getInputStream()) {
            // readAllBytes waits until the sender closes its side, so each connection is taken as
            // exactly one frame of the form "<octet count> <message>".
            String framed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // For a frame "5 hello", sp is 1, msg is "hello", and the prefix 5 is compared with
            // its 5 UTF-8 bytes.
            int sp = framed.indexOf(' ');
            String msg = framed.substring(sp + 1);
            assertEquals(Integer.parseInt(framed.substring(0, sp)), msg.getBytes(StandardCharsets.UTF_8).length, "octet count");
            AUDITS.add(msg);
          }
      } catch (Exception e) {
        // closed
      }
    });
    // As a daemon, the thread blocked in accept never keeps the JVM alive after the tests.
    t.setDaemon(true);
    t.start();
    String url = "http://127.0.0.1:" + regPort + "/";
    // The intercept handler runs at dispatch ahead of the forwarder; its audit object sends over
    // TCP with the event ID and action code that the first test looks for, and both services use
    // the memory cache declared first.
    gw = GatewayTestSupport.start(dir, "<object key=\"metadataCache\" class=\"com.lanbelor.cache.SusiMemoryCacheProvider\"/>"
        + "<wse key=\"registry\" url=\"" + url + "\"/>"
        + "<communities><community key=\"home\" communityID=\"1.2.40.0.34.99\" local=\"true\"><wse key=\"xdsRegistry\" url=\"" + url + "\"/>"
        + "</community></communities>"
        + "<service key=\"evds\" path=\"/evds\" class=\"com.lanbelor.xds.service.XdsService\">"
        + "<handler key=\"evds\" step=\"dispatch\" class=\"com.lanbelor.xds.handler.XdsEVDSIntercept_IfEVDS_ExistsAndAuthorNotEqual\""
        + " eventCode=\"EVDS\" eventCodeSchema=\"1.2.40.0.34.99.9\" assertionType=\"HCP\">"
        + "<object key=\"audit\" class=\"com.lanbelor.atna.client.susi.AuditInstance\" host=\"127.0.0.1\" port=\"" + tcp.getLocalPort()
        + "\" transport=\"TCP\" eventID=\"110112\" eventIDName=\"Query\" eventActionCode=\"E\"/></handler>"
        + "<handler key=\"fwd\" step=\"dispatch\" class=\"com.lanbelor.xds.handler.ForwardXdsSoapToWse\" wse=\"registry\"/></service>"
        // the metadata cache the retrieve check reads, filled by a plain query
        + "<service key=\"q\" path=\"/q\" class=\"com.lanbelor.xds.service.XdsService\">"
        + "<handler key=\"cache\" step=\"response\" class=\"com.lanbelor.xds.handler.XdsMetadataCacheHandler\" addGlobalPatientID=\"false\">"
        + "<object key=\"uid\" class=\"com.lanbelor.xds.cache.XdsCacheItemCfg\" tag=\"uniqueId\" mandatory=\"true\"/>"
        + "<object key=\"pid\" class=\"com.lanbelor.xds.cache.XdsCacheItemCfg\" tag=\"patientId\"/>"
        + "<object key=\"au\" class=\"com.lanbelor.xds.cache.XdsCacheItemCfg\" tag=\"authorInstitution\"/>"
        + "<object key=\"cc\" class=\"com.lanbelor.xds.cache.XdsCacheItemCfg\" tag=\"classCode\"/>"
        + "<object key=\"tc\" class=\"com.lanbelor.xds.cache.XdsCacheItemCfg\" tag=\"typeCode\"/>"
        + "<object key=\"ct\" class=\"com.lanbelor.xds.cache.XdsCacheItemCfg\" tag=\"creationTime\"/></handler>"
        + "<handler key=\"fwd\" step=\"dispatch\" class=\"com.lanbelor.xds.handler.ForwardXdsSoapToWse\" wse=\"registry\"/></service>");
  }

  @AfterAll
  static void stop() throws Exception {
    gw.stop();
    registry.stop();
    // Closing tcp makes the listener's accept throw and so ends its thread.
    tcp.close();
  }

  @BeforeEach
  void clear() {
    AUDITS.clear();
  }

  @Test
  void withBppcKeepsOnlyTheRequestersDocumentsAndAuditsThem() throws Exception {
    // P1 holds a BPPC and a document of ORG_A (5.1, 5.2) and a document of ORG_B (5.3); asking as
    // ORG_B must leave only 5.3.
    Answer a = query(gw, "/evds", P1, ORG_B);
    assertEquals(200, a.status, a.body);
    assertTrue(a.body.contains("1.2.40.0.34.99.5.3"), a.body);
    assertFalse(a.body.contains("1.2.40.0.34.99.5.1") || a.body.contains("1.2.40.0.34.99.5.2"), "documents of other authors removed");
    String audit = AUDITS.poll(5, TimeUnit.SECONDS);
    // The audit must carry the event ID and action code set in the handler's audit object.
    assertTrue(audit != null && audit.startsWith("<85>1 ") && audit.contains("csd-code=\"110112\"") && audit.contains("EventActionCode=\"E\""), audit);
    assertTrue(audit.contains("ParticipantObjectID=\"1.2.40.0.34.99.5.3\"") && !audit.contains("1.2.40.0.34.99.5.2"), audit);
    // The requesting organisation appears base64-encoded, built as the organisation ID followed by
    // ISO and the ID again; the scenario marker must be absent in this variant.
    assertTrue(audit.contains(b64("Org^^^^^&" + ORG_B + "&ISO^^^^" + ORG_B)) && !audit.contains("EVDS_SZENARIO"), audit);
    // A 300 ms wait that yields nothing shows the filtered answer produced exactly one audit.
    assertNull(AUDITS.poll(300, TimeUnit.MILLISECONDS), "one audit");
  }

  @Test
  void withBppcARetrieveGetsOnlyTheRequestersDocuments() throws Exception {
    // This query must come first, because the retrieves below are judged on the uniqueId,
    // patientId and authorInstitution entries it leaves in the cache.
    query(gw, "/q", P1, ORG_B);
    Answer own = retrieve("1.2.40.0.34.99.5.3");
    assertTrue(own.body.contains("ResponseStatusType:Success"), own.body);
    // 5.2 was written by ORG_A, so ORG_B's retrieve of it must fail while its own 5.3 succeeds.
    Answer other = retrieve("1.2.40.0.34.99.5.2");
    assertTrue(other.body.contains("ResponseStatusType:Failure"), other.body);
  }

  static Answer retrieve(String uid) throws Exception {
    // The sample uniqueId of the retrieve resource is swapped for uid, and the SAML header names
    // ORG_B as the requester.
    String rq = GatewayTestSupport.resource("/xds/retrieve-rq.xml").replace("1.2.40.0.34.99.1.2.1001", uid);
    return GatewayTestSupport.postSoap12(gw, "/evds", EvdsInterceptTest.withSaml(rq, ORG_B));
  }

  @Test
  void withoutBppcTheAnswerIsNotFiltered() throws Exception {
    // P2 has no BPPC at all, so even ORG_A, which wrote none of P2's documents, gets 5.4 back and
    // no audit is sent.
    Answer a = query(gw, "/evds", P2, ORG_A);
    assertTrue(a.body.contains("ResponseStatusType:Success") && a.body.contains("1.2.40.0.34.99.5.4"), a.body);
    assertNull(AUDITS.poll(300, TimeUnit.MILLISECONDS));
  }
}
