/*
 * Parses fixed XML samples with each XDS parser and checks what they extract: submission objects
 * and their metadata, query requests and responses, registry and retrieve statuses, and retrieve,
 * delete and remove requests. Messages are read with a namespace-aware DOM parser. The parsers
 * work on the DOM elements themselves, so edits made through parser objects show up when the same
 * element is parsed again. All parsers share one STL instance.
 */
package com.lanbelor.xds.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsSubSet;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** The parser's rules for each message kind, and edits in place. */
class XdsParserTest {

  static final STL STL = new STL();
  /**
   * Declares the rs prefix; it is spliced into the inline responses that use rs:RegistryErrorList.
   */
  static final String RS = "xmlns:rs=\"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0\"";

  static Element xml(String s) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for the getElementsByTagNameNS lookups in these tests and for
    // the namespaced elements the parsers read.
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
  }

  static Element pnrBody() throws Exception {
    Element env = xml(GatewayTestSupport.resource("/xds/pnr-rq.xml"));
    // Only the SOAP 1.2 Body element is handed to the submit parser, not the whole envelope.
    return (Element) env.getElementsByTagNameNS("http://www.w3.org/2003/05/soap-envelope", "Body").item(0);
  }

  @Test
  void submitRequestObjectsAndAttributes() throws Exception {
    XdsSubmitRqParser p = new XdsSubmitRqParser(pnrBody(), STL);
    // The sample submission holds one document, one submission set, no folder and one association.
    assertEquals(1, p.getDocs().size());
    assertEquals(1, p.getSubSets().size());
    assertEquals(0, p.getFodlers().size());
    assertEquals(1, p.getAssocs().size());
    XdsDoc doc = p.getDocs().get(0);
    assertEquals("urn:uuid:11111111-1111-4111-8111-111111111111", doc.getId().value());
    assertEquals("1.2.40.0.34.99.1.2.1001", XdsDoc.T_UniqueID.read(doc, true).value());
    // getPatientID(null) gives the submission's patient ID in CX form, with "&amp;" already read
    // back as "&".
    assertEquals("4711^^^&1.2.40.0.34.99.4&ISO", p.getPatientID(null));
    // Source patient info comes back as "PID-n|value" strings in the order they appear in the
    // document.
    assertEquals(List.of("PID-3|4711^^^&1.2.40.0.34.99.4&ISO", "PID-5|Muster^Max", "PID-7|19700101"), XdsDoc.T_SourcePatientInfo.read(doc, true).value());
    // A classification gives its code (node representation), display value and coding schemes
    // separately.
    XdsValueClassification cls = XdsDoc.T_ClassCode.read(doc, true);
    assertEquals("18842-5", cls.getNodeRepresentation());
    assertEquals("Discharge summary", cls.getValue());
    assertEquals(List.of("2.16.840.1.113883.6.1"), cls.getSchemas());
    assertEquals("300", XdsDoc.T_HealthcareFacilityTypeCode.getXValue(doc).getNodeRepresentation());
    assertEquals("Entlassungsbrief", XdsDoc.T_Name.read(doc, true).value());
    assertEquals("20250301101500", XdsDoc.T_CreationTime.read(doc, true).getValueStr());
    // The flag passed to read decides the missing case: false returns null for an absent
    // attribute, and true throws SException.
    assertNull(XdsDoc.T_ServiceStopTime.read(doc, false));
    assertThrows(SException.class, () -> XdsDoc.T_ServiceStopTime.read(doc, true));
    assertEquals(List.of("Example Hospital^^^^^&1.2.40.0.34.99.1&ISO^^^^1.2.40.0.34.99.1.1"),
        XdsSubSet.T_AuthorInstitution.read(p.getSubSets().get(0), true).value());
    assertEquals("1.2.40.0.34.99.1", XdsSubSet.T_SourceID.read(p.getSubSets().get(0), true).value());
    assertEquals("de-AT", doc.getValue("languageCode").value());
    // The association is found by type HasMember, submission set ID as source and document ID as
    // target; assocRelationTypeExists is given the full association type URN.
    assertEquals(1, p.getAssocWithType("HasMember", "urn:uuid:22222222-2222-4222-8222-222222222222", doc.getId().value()).size());
    assertTrue(p.assocRelationTypeExists("urn:oasis:names:tc:ebxml-regrep:AssociationType:HasMember"));
    assertFalse(p.assocRelationTypeExists("RPLC"));
  }

  @Test
  void editsInPlaceAreSeenAfterReparse() throws Exception {
    // The same body element is kept so it can be parsed again after the edits.
    Element body = pnrBody();
    XdsSubmitRqParser p = new XdsSubmitRqParser(body, STL);
    XdsDoc doc = p.getDocs().get(0);
    doc.addEventCode("E1", "Event one", "1.2.3", STL);
    doc.addSlotValue(XdsDoc.T_RefIdList, "R1^^^&1.2.3&ISO^urn:ihe:iti:xds:2013:accession", STL);
    doc.removeSlot(XdsDoc.T_SourcePatientInfo, STL);
    // setValue on the value read also writes to the DOM, like the add and remove calls before it.
    XdsDoc.T_UniqueID.read(doc, true).setValue("1.2.3.4.5");
    assertEquals("E1", XdsDoc.T_EventCode.read(doc, true).value().get(0).getNodeRepresentation());
    // A new parser over the same element sees every edit, so the edits changed the DOM and not
    // only the parser's objects.
    XdsDoc again = new XdsSubmitRqParser(body, STL).getDocs().get(0);
    assertEquals("Event one", XdsDoc.T_EventCode.read(again, true).value().get(0).getValue());
    assertEquals(List.of("R1^^^&1.2.3&ISO^urn:ihe:iti:xds:2013:accession"), XdsDoc.T_RefIdList.read(again, true).value());
    assertNull(XdsDoc.T_SourcePatientInfo.read(again, false));
    assertEquals("1.2.3.4.5", XdsDoc.T_UniqueID.read(again, true).value());

    // The clone gets a new entry ID and a unique ID other than the edited one.
    XdsDoc clone = doc.importCloneDoc();
    assertFalse(clone.getId().value().equals(doc.getId().value()));
    assertFalse(XdsDoc.T_UniqueID.read(clone, true).value().equals("1.2.3.4.5"));
    // The clone's class code must point at the clone's ID through classifiedObject; if no Element
    // stands behind it, the null compared here fails the test.
    assertEquals(clone.getId().value(), XdsDoc.T_ClassCode.read(clone, true).getXmlRef() instanceof Element
        ? ((Element) XdsDoc.T_ClassCode.read(clone, true).getXmlRef()).getAttribute("classifiedObject") : null);
  }

  @Test
  void queryRequestAndResponse() throws Exception {
    // Only the AdhocQueryRequest element is parsed; it is found by namespace inside the SOAP
    // envelope.
    Element rq = (Element) xml(GatewayTestSupport.resource("/soap/stored-query-rq.xml"))
        .getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0", "AdhocQueryRequest").item(0);
    XdsQueryRqParser q = new XdsQueryRqParser(rq, STL);
    assertEquals("FindDocuments", q.getQueryRq().getStoredQueryName());
    assertEquals("4711^^^&1.2.40.0.10.1.4.3.1&ISO", q.getPatientID(null));

    XdsQueryRspParser ok = new XdsQueryRspParser(xml("<query:AdhocQueryResponse xmlns:query=\"urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0\""
        + " xmlns:rim=\"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0\" status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success\">"
        + "<rim:RegistryObjectList><rim:ExtrinsicObject id=\"urn:uuid:1\" status=\"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved\"/>"
        + "</rim:RegistryObjectList></query:AdhocQueryResponse>"), STL);
    ok.checkQueryRsp(STL, "test");
    // A Success response passes checkQueryRsp, and the Approved status of the ExtrinsicObject is
    // read as approved.
    assertTrue(ok.resultFound() && ok.getDocs().get(0).isApproved());

    XdsQueryRspParser failed = new XdsQueryRspParser(xml("<query:AdhocQueryResponse xmlns:query=\"urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0\" " + RS
        + " status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure\"><rs:RegistryErrorList><rs:RegistryError errorCode=\"XDSUnknownPatientId\""
        + " codeContext=\"unknown patient\" severity=\"urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error\" location=\"registry\"/>"
        + "</rs:RegistryErrorList></query:AdhocQueryResponse>"), STL);
    // A Failure response makes checkQueryRsp throw, with the first registry error's errorCode as
    // the info code and its codeContext as the text.
    SException e = assertThrows(SException.class, () -> failed.checkQueryRsp(STL, "test"));
    assertEquals("XDSUnknownPatientId", e.getInfo().getCode());
    assertEquals("unknown patient", e.getText());
  }

  @Test
  void statusOfRegistryAndRetrieveResponses() throws Exception {
    // The status is also recognised in the IHE namespace, and a Warning severity maps to level
    // WARN.
    XdsStatusParser partial = new XdsStatusParser(xml("<rs:RegistryResponse " + RS + " status=\"urn:ihe:iti:2007:ResponseStatusType:PartialSuccess\">"
        + "<rs:RegistryErrorList><rs:RegistryError errorCode=\"MyCode\" codeContext=\"c\" severity=\"urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Warning\"/>"
        + "</rs:RegistryErrorList></rs:RegistryResponse>"), STL);
    assertEquals(XdsStatusParser.XdsRspStatus.PartialSuccess, partial.status());
    assertEquals("MyCode", partial.registryErrors().get(0).getInfo().getCode());
    assertEquals("WARN", partial.registryErrors().get(0).getInfo().getLevel().name());

    Element rsp = (Element) xml(GatewayTestSupport.resource("/xds/retrieve-rsp.xml"))
        .getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetResponse").item(0);
    XdsRetrieveRspParser r = new XdsRetrieveRspParser(rsp, STL);
    assertTrue(r.status().success());
    assertEquals("1.2.40.0.34.99.1.2.1001", r.items().get(0).docUid());
    assertEquals("text/xml", r.items().get(0).mimeType());
    // No attachment object is built for this sample's document.
    assertNull(r.items().get(0).getAttachment());
    // An element that is not a registry response throws when the status parser is constructed.
    assertThrows(SException.class, () -> new XdsStatusParser(xml("<x/>"), STL));
  }

  @Test
  void retrieveDeleteAndRemoveRequests() throws Exception {
    Element rq = (Element) xml(GatewayTestSupport.resource("/xds/retrieve-rq.xml"))
        .getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetRequest").item(0);
    XdsRetrieveRqParser r = new XdsRetrieveRqParser(rq, STL);
    assertEquals(XdsRetrieveRqParser.XdsRetrievType.RetrieveDocumentSetRequest, r.type());
    assertEquals("1.2.40.0.34.99.7", r.items().get(0).repoUid());
    // hcID with an argument writes the home community ID into the DOM, so a new parser over the
    // same element reads it back.
    r.items().get(0).hcID("urn:oid:1.2.40.0.34.99");
    assertEquals("urn:oid:1.2.40.0.34.99", new XdsRetrieveRqParser(rq, STL).items().get(0).hcID());

    XdsDeleteRqParser d = new XdsDeleteRqParser(xml("<lcm:RemoveObjectsRequest xmlns:lcm=\"urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0\""
        + " xmlns:rim=\"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0\"><rim:ObjectRefList><rim:ObjectRef id=\"urn:uuid:a\"/><rim:ObjectRef id=\"urn:uuid:b\"/>"
        + "</rim:ObjectRefList></lcm:RemoveObjectsRequest>"), STL);
    // The ObjectRef IDs come back in document order.
    assertEquals(List.of("urn:uuid:a", "urn:uuid:b"), List.copyOf(d.objToRemove()));

    XdsRemoveDocumentsRqParser rm = new XdsRemoveDocumentsRqParser(xml("<rmd:RemoveDocumentsRequest xmlns:rmd=\"urn:ihe:rad:xdsi-b:2009\""
        + " xmlns:xdsb=\"urn:ihe:iti:xds-b:2007\"><xdsb:DocumentRequest><xdsb:DocumentUniqueId>1.2.3</xdsb:DocumentUniqueId></xdsb:DocumentRequest>"
        + "</rmd:RemoveDocumentsRequest>"), STL);
    // Each DocumentRequest yields its DocumentUniqueId as docUid.
    assertEquals("1.2.3", rm.objToRemove().get(0).docUid());
  }
}
