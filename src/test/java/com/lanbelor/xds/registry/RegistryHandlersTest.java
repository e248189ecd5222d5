/*
 * Checks the handlers that query the registry, through a SusiGateway whose services each run a
 * handler before forwarding to a RegistryFixture registry. Tests prepare documents directly with
 * reg.submit, post a request to a service path, then inspect the answer, reg.getDocument or the
 * static RECORD maps of ProbeHandler and TransactionCallsProbe. The registry and gateway live for
 * the whole class, so documents from one test stay visible to the next. Each test therefore uses
 * its own patient and uniqueIds.
 */
package com.lanbelor.xds.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.susi.GatewayTestSupport.Answer;
import com.lanbelor.susi.SusiGateway;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Handlers that query the registry before a submission is forwarded to it, against the stand-in registry. */
class RegistryHandlersTest {

  static RegistryFixture reg;
  static SusiGateway gw;

  /**
   * Handlers run in the given order, then ForwardXdsSoapToWse passes the request to the registry
   * wse at the dispatch step. The key is the path without its leading '/'. It is public so that
   * PatientHandlersTest builds its services the same way.
   */
  public static String service(String path, String handlers) {
    return "<service key=\"" + path.substring(1) + "\" path=\"" + path + "\" class=\"com.lanbelor.xds.service.XdsService\">" + handlers
        + "<handler key=\"fwd\" step=\"dispatch\" class=\"com.lanbelor.xds.handler.ForwardXdsSoapToWse\" wse=\"registry\"/></service>";
  }

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    reg = new RegistryFixture();
    // queryWse and the local community's xdsRegistry also point at the fixture registry, so
    // handlers that query before forwarding see the same data. /calls is fixed to the calls
    // patient used by the last test.
    gw = GatewayTestSupport.start(dir, "<wse key=\"registry\" url=\"" + reg.url + "\"/><wse key=\"queryWse\" url=\"" + reg.url + "\"/>"
        + "<communities><community key=\"home\" communityID=\"1.2.40.0.34.99\" local=\"true\"><wse key=\"xdsRegistry\" url=\"" + reg.url + "\"/></community></communities>"
        + service("/xds", "")
        + service("/rplcExisting", "<handler key=\"rplc\" class=\"com.lanbelor.xds.handler.XdsRPLCExistingDoc\"/>")
        + service("/checkRplc", "<handler key=\"check\" class=\"com.lanbelor.xds.handler.XdsCheckUpdRplcSubmitHandler\"/>")
        + service("/dumpRelated", "<handler key=\"dump\" class=\"com.lanbelor.xds.handler.XdsDumpDocAndRelatedSubmitHandler\"/>"
            + "<handler key=\"probe\" class=\"com.lanbelor.xds.handler.ProbeHandler\" read=\"uniqueId,0_related_uniqueId,0_related__RelationType\"/>")
        + service("/delete", "<handler key=\"dump\" class=\"com.lanbelor.xds.handler.XdsDumpDeleteDocMetadataHandler\"/>"
            + "<handler key=\"probe\" class=\"com.lanbelor.xds.handler.ProbeHandler\" read=\"uniqueId\"/>")
        + service("/cacheFallback", "<object key=\"cache\" class=\"com.lanbelor.cache.SusiMemoryCacheProvider\"><wse key=\"XdsWse\" url=\"" + reg.url
            + "\"/></object><object key=\"typeResolver\" class=\"com.lanbelor.xds.cfg.XdsValuesResolver\" attribute=\"DOC.typeCode\"/>"
            + "<handler key=\"probe\" class=\"com.lanbelor.xds.handler.ProbeHandler\" resolver=\"typeResolver\"/>")
        + service("/soo", "<handler key=\"soo\" class=\"com.lanbelor.xds.handler.soo.XdsFetchParentSOOStatusSlot\"/>")
        + service("/calls", "<handler key=\"calls\" class=\"com.lanbelor.xds.registry.TransactionCallsProbe\" patient=\"calls^^^&amp;1.2.40.0.34.99.4&amp;ISO\"/>"));
  }

  @AfterAll
  static void stop() throws Exception {
    gw.stop();
    reg.stop();
  }

  /**
   * The caller picks the entryUUID and uniqueId so that it can query the result afterwards, and
   * extra adds associations.
   */
  static Answer submit(String path, String pid, String uuid, String uid, String extra) throws Exception {
    return GatewayTestSupport.postMultipart(gw, path, RegistryFixture.pnr(pid, uuid, uid, "", extra), RegistryFixture.document());
  }

  static String uuid() {
    return "urn:uuid:" + UUID.randomUUID();
  }

  @Test
  void submissionIsForwardedToTheRegistry() throws Exception {
    String uuid = uuid();
    Answer a = submit("/xds", RegistryFixture.patient(), uuid, "1.2.40.0.34.99.1.2.1", "");
    assertTrue(a.body.contains("ResponseStatusType:Success"), a.body);
    // The plain /xds service is the baseline: a forwarded entry comes back Approved.
    assertTrue(reg.getDocument(uuid).contains("StatusType:Approved"));
  }

  @Test
  void existingDocumentOfTheClassIsReplaced() throws Exception {
    String pid = RegistryFixture.patient();
    String old = reg.submit(pid, "1.2.40.0.34.99.1.2.2", "");
    // Both documents come from the same sample and so share its class. The request carries no RPLC
    // association, so the deprecation of old is the handler's doing.
    Answer a = submit("/rplcExisting", pid, uuid(), "1.2.40.0.34.99.1.2.3", "");
    assertTrue(a.body.contains("ResponseStatusType:Success"), a.body);
    assertTrue(reg.getDocument(old).contains("StatusType:Deprecated"));
  }

  @Test
  void replaceOfADeprecatedTargetWithoutApprovedVersionIsAnsweredWithoutForwarding() throws Exception {
    String pid = RegistryFixture.patient();
    String old = reg.submit(pid, "1.2.40.0.34.99.1.2.4", "");
    String newer = uuid();
    // After this, old is Deprecated and newer is its Approved replacement.
    assertTrue(submit("/xds", pid, newer, "1.2.40.0.34.99.1.2.5", RegistryFixture.rplc(newer, old)).body.contains("ResponseStatusType:Success"));
    String third = uuid();
    // third again targets old, which is now Deprecated. /checkRplc answers Success itself without
    // forwarding, so third is never stored and newer stays Approved.
    Answer a = submit("/checkRplc", pid, third, "1.2.40.0.34.99.1.2.6", RegistryFixture.rplc(third, old));
    assertTrue(a.body.contains("ResponseStatusType:Success"), a.body);
    assertFalse(reg.getDocument(third).contains(third), "not forwarded to the registry");
    assertTrue(reg.getDocument(newer).contains("StatusType:Approved"));
  }

  @Test
  void replaceOfAnApprovedTargetIsForwarded() throws Exception {
    String pid = RegistryFixture.patient();
    String old = reg.submit(pid, "1.2.40.0.34.99.1.2.13", "");
    String uuid = uuid();
    // old is still Approved here, so the same handler lets the replacement through and the
    // registry deprecates old.
    assertTrue(submit("/checkRplc", pid, uuid, "1.2.40.0.34.99.1.2.14", RegistryFixture.rplc(uuid, old)).body.contains("ResponseStatusType:Success"));
    assertTrue(reg.getDocument(old).contains("StatusType:Deprecated"));
  }

  @Test
  void submissionAndReplacedDocumentAreDumped() throws Exception {
    com.lanbelor.xds.handler.ProbeHandler.RECORD.clear();
    String pid = RegistryFixture.patient();
    String old = reg.submit(pid, "1.2.40.0.34.99.1.2.7", "");
    String uuid = uuid();
    assertTrue(submit("/dumpRelated", pid, uuid, "1.2.40.0.34.99.1.2.8", RegistryFixture.rplc(uuid, old)).body.contains("Success"));
    // The probe reads the submission's uniqueId and, under the 0_related_ prefix, the replaced
    // document's uniqueId and relation type.
    assertEquals("1.2.40.0.34.99.1.2.8", com.lanbelor.xds.handler.ProbeHandler.RECORD.get("uniqueId"));
    assertEquals("1.2.40.0.34.99.1.2.7", com.lanbelor.xds.handler.ProbeHandler.RECORD.get("0_related_uniqueId"));
    assertEquals("RPLC", com.lanbelor.xds.handler.ProbeHandler.RECORD.get("0_related__RelationType"));
  }

  @Test
  void metadataOfTheDeletedDocumentIsDumpedAndTheDeleteForwarded() throws Exception {
    com.lanbelor.xds.handler.ProbeHandler.RECORD.clear();
    // The document is stored first so that the handler can dump its metadata before the forwarded
    // delete removes it.
    String doc = reg.submit(RegistryFixture.patient(), "1.2.40.0.34.99.1.2.15", "");
    Answer a = GatewayTestSupport.postSoap12(gw, "/delete", "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
        + " xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Header><a:Action>urn:ihe:iti:2010:DeleteDocumentSet</a:Action>"
        + "<a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID></s:Header><s:Body><lcm:RemoveObjectsRequest"
        + " xmlns:lcm=\"urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0\" xmlns:rim=\"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0\">"
        + "<rim:ObjectRefList><rim:ObjectRef id=\"" + doc + "\"/></rim:ObjectRefList></lcm:RemoveObjectsRequest></s:Body></s:Envelope>");
    assertTrue(a.body.contains("ResponseStatusType:Success"), a.body);
    assertEquals("1.2.40.0.34.99.1.2.15", com.lanbelor.xds.handler.ProbeHandler.RECORD.get("uniqueId"));
    assertFalse(reg.getDocument(doc).contains("ExtrinsicObject"), "deleted in the registry");
  }

  @Test
  void metadataMissingInTheCacheIsReadFromTheRegistry() throws Exception {
    com.lanbelor.xds.handler.ProbeHandler.RECORD.clear();
    reg.submit(RegistryFixture.patient(), "1.2.40.0.34.99.1.2.16", "");
    // retrieve-rq.xml is pointed at the uniqueId just stored. The cache holds nothing for it, so
    // typeResolver must read DOC.typeCode from the registry through XdsWse.
    GatewayTestSupport.postSoap12(gw, "/cacheFallback", GatewayTestSupport.resource("/xds/retrieve-rq.xml").replace("1.2.40.0.34.99.1.2.1001", "1.2.40.0.34.99.1.2.16"));
    assertEquals("11490-0", com.lanbelor.xds.handler.ProbeHandler.RECORD.get("resolver"));
  }

  @Test
  void sooFlagIsCopiedFromTheReplacedDocumentAndDroppedWithoutOne() throws Exception {
    String pid = RegistryFixture.patient();
    String flagged = reg.submit(pid, "1.2.40.0.34.99.1.2.9",
        "<rim:Slot name=\"MDRElgaSOOFlag\"><rim:ValueList><rim:Value>SOO-42</rim:Value></rim:ValueList></rim:Slot>");
    String child = uuid();
    // child replaces the flagged document, so the handler copies SOO-42 into it.
    submit("/soo", pid, child, "1.2.40.0.34.99.1.2.10", RegistryFixture.rplc(child, flagged));
    assertTrue(reg.getDocument(child).contains("SOO-42"));
    String other = uuid();
    // This document has its own flag but replaces nothing, so the handler strips the flag before
    // forwarding.
    GatewayTestSupport.postMultipart(gw, "/soo", RegistryFixture.pnr(pid, other, "1.2.40.0.34.99.1.2.11",
        "<rim:Slot name=\"MDRElgaSOOFlag\"><rim:ValueList><rim:Value>SOO-99</rim:Value></rim:ValueList></rim:Slot>", ""), RegistryFixture.document());
    assertFalse(reg.getDocument(other).contains("SOO-99"), "flag without replaced document is removed");
  }

  @Test
  void transactionRegistryCallsQueryRetrieveAndDeprecate() throws Exception {
    // replaceFirst("^[^^]*", "calls") swaps the first component, turning
    // "k3x9^^^&1.2.40.0.34.99.4&ISO" into "calls^^^&1.2.40.0.34.99.4&ISO", the patient
    // TransactionCallsProbe is configured with. Only this test stores a document for that patient,
    // so exactly one approved entry is expected.
    String doc = reg.submit(RegistryFixture.patient().replaceFirst("^[^^]*", "calls"), "1.2.40.0.34.99.1.2.12", "");
    // Only a status below 500 is required. The probe reports its results in its static RECORD: one
    // approved entry, the retrieved content, one hit by entryUUID, and the document deprecated in
    // the registry.
    assertTrue(GatewayTestSupport.postSoap12(gw, "/calls", GatewayTestSupport.resource("/soap/stored-query-rq.xml")).status < 500);
    assertEquals("1", TransactionCallsProbe.RECORD.get("approved"));
    assertTrue(TransactionCallsProbe.RECORD.get("content").contains("ClinicalDocument"));
    assertEquals("1", TransactionCallsProbe.RECORD.get("byUuid"));
    assertTrue(reg.getDocument(doc).contains("StatusType:Deprecated"));
  }
}
