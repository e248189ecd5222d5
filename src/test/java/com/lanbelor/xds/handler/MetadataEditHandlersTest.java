/*
 * Starts two gateways: echo answers with what it received, and gw runs one editing handler per
 * service before forwarding to echo. Each test can therefore read the edited submission straight
 * from the answer. Every submission is the same PnR resource with the BPPC CDA as its one
 * attachment, posted by submit, which also insists on status 200. Element counts use split(...,
 * -1), where n occurrences give n + 1 parts.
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Handlers that edit a submission before it is forwarded: each service forwards to an echo gateway, so the answer is
 * the request as the endpoint received it.
 */
class MetadataEditHandlersTest {

  static SusiGateway echo;
  static SusiGateway gw;
  static String pnr;
  static byte[] cda;

  static String service(String path, String handlers) {
    return "<service key=\"" + path.substring(1) + "\" path=\"" + path + "\" class=\"com.lanbelor.xds.service.XdsService\">" + handlers
        + "<handler key=\"fwd\" step=\"dispatch\" class=\"com.lanbelor.xds.handler.ForwardXdsSoapToWse\" wse=\"echo\"/></service>";
  }

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    echo = GatewayTestSupport.start(dir, "<service key=\"echo\" path=\"/echo\" class=\"com.lanbelor.xds.service.XdsService\">"
        + "<handler key=\"mock\" step=\"dispatch\" class=\"com.lanbelor.xds.handler.artifact.XDSMockTestHandler\"/></service>");
    // The stylesheet path is made absolute from the working directory, so the tests must run from
    // the project root.
    String xsl = Path.of("src/test/resources/xds/transform.xsl").toAbsolutePath().toString();
    gw = GatewayTestSupport.start(dir, "<wse key=\"echo\" url=\"http://127.0.0.1:" + echo.port() + "/echo\"/>"
        + "<communities><community key=\"home\" communityID=\"1.2.40.0.34.99\" local=\"true\"/></communities>"
        + service("/removeCode", "<handler key=\"rm\" class=\"com.lanbelor.xds.handler.XdsSubmitRemoveClassificationHandler\""
            + " classificationScheme=\"urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1\" nodeRepresentations=\"I\"/>")
        + service("/author", "<handler key=\"au\" class=\"com.lanbelor.xds.handler.XdsChangeAuthorInstiHandler\">"
            + "<list key=\"MapAuthorInsti\"><item key=\"1.2.40.0.34.99.1.1\" value=\"Renamed Hospital^^^^^^^^^1.2.40.0.34.99.1.1\"/></list></handler>")
        + service("/cleanPatInfo", "<handler key=\"cl\" class=\"com.lanbelor.xds.handler.CleanSrcPatInfo\" keep=\"PID-3.*\"/>")
        + service("/onDemand", "<handler key=\"od\" class=\"com.lanbelor.xds.handler.XdsIConvertToOnDemandRegistrySubmitHandler\""
            + " repositoryUniqueID=\"1.2.40.0.34.99.7\"/>")
        + service("/cloneBppc", "<item key=\"bppcPolicy\" class=\"com.lanbelor.valueset.model.cfg.CodeCfg\" code=\"P1\" display=\"Opt-in\""
            + " scheme=\"1.2.3.4.5\" schemeName=\"Policies\" grp=\"G1\"/>"
            + "<handler key=\"clone\" class=\"com.lanbelor.xds.handler.CloneBPPC\" groupAttr=\"grp\"/>")
        + service("/xslt", "<handler key=\"x\" class=\"com.lanbelor.xds.handler.XdsAttachmentXSLTTransformerHandler\">"
            + "<item key=\"urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b\" value=\"" + xsl + "\"/>"
            + "<object key=\"xsltParams\"><item key=\"label\" value=\"L1\"/></object></handler>"));
    pnr = GatewayTestSupport.resource("/xds/pnr-rq.xml");
    cda = GatewayTestSupport.resource("/xds/bppc-cda.xml").getBytes(StandardCharsets.UTF_8);
  }

  @AfterAll
  static void stop() throws Exception {
    gw.stop();
    echo.stop();
  }

  static Answer submit(String path, String envelope) throws Exception {
    // Any status other than 200 fails the test, with the body as the message.
    Answer a = GatewayTestSupport.postMultipart(gw, path, envelope, Map.of("doc1@example.org", cda));
    assertEquals(200, a.status, a.body);
    return a;
  }

  @Test
  void removesConfiguredCodeOfTheScheme() throws Exception {
    Answer a = submit("/removeCode", pnr);
    assertFalse(a.body.contains("urn:uuid:c0000000-0000-4000-8000-000000000006"), a.body);
    assertTrue(a.body.contains("urn:uuid:c0000000-0000-4000-8000-000000000005"));
  }

  @Test
  void mapsAuthorInstitutionOfSubmissionAndDocuments() throws Exception {
    Answer a = submit("/author", pnr);
    assertFalse(a.body.contains("Example Hospital"), a.body);
    // Two occurrences of the new name, for the submission set and for the document, which both
    // named the mapped institution.
    assertEquals(2, a.body.split("Renamed Hospital", -1).length - 1);
    // a submission set with an author but no author institution is passed on unchanged
    a = submit("/author", pnr.replaceFirst("(000000000011\"[^>]*>\\s*)<rim:Slot name=\"authorInstitution\">", "$1<rim:Slot name=\"authorPerson\">"));
    assertTrue(a.body.contains("Example Hospital") && !a.body.contains("RegistryError"), a.body);
  }

  @Test
  void keepsOnlyMatchingSourcePatientInfo() throws Exception {
    Answer a = submit("/cleanPatInfo", pnr);
    // keep="PID-3.*" leaves only PID-3 values, so the PID-5 and PID-7 entries are gone.
    assertTrue(a.body.contains("PID-3|4711"), a.body);
    assertFalse(a.body.contains("PID-5|Muster") || a.body.contains("PID-7|"), a.body);
  }

  @Test
  void turnsEntriesIntoOnDemandEntries() throws Exception {
    Answer a = submit("/onDemand", pnr);
    // The entry must carry the objectType checked here, and its repositoryUniqueId slot the
    // configured 1.2.40.0.34.99.7, with the dots escaped in the regex.
    assertTrue(a.body.contains("objectType=\"urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248\""), a.body);
    assertTrue(a.body.matches("(?s).*repositoryUniqueId\"><rim:ValueList><rim:Value>1\\.2\\.40\\.0\\.34\\.99\\.7<.*"), a.body);
  }

  @Test
  void clonesTheBppcWithThePolicyCode() throws Exception {
    // Swapping the format code makes the sample document a BPPC, giving the clone handler
    // something to act on.
    String bppc = pnr.replace("urn:elga:dissum:2015-v2.06", "urn:ihe:iti:bppc:2007");
    Answer a = submit("/cloneBppc", bppc);
    // One clone beside the original: two entries, two HasMember associations and two Document
    // elements.
    assertEquals(2, a.body.split("<rim:ExtrinsicObject ", -1).length - 1, a.body);
    assertEquals(2, a.body.split("AssociationType:HasMember", -1).length - 1);
    assertEquals(2, a.body.split("<xdsb:Document ", -1).length - 1);
    // The clone takes the configured code P1, and its group value combines G1 with the attribute
    // name grp.
    assertTrue(a.body.contains("nodeRepresentation=\"P1\"") && a.body.contains("G1^^^&amp;Tiani-Spirit.ACS&amp;ISO^grp^&amp;1.2.40.0.34.99&amp;ISO"));
    // The new attachment carries code P1, while the original keeps code OLD.
    assertTrue(a.body.contains("code=\"P1\"") && a.body.contains("code=\"OLD\""), "new and old BPPC attachment");
    // beside the Document element of another document, the BPPC's own one is cloned
    a = submit("/cloneBppc", bppc.replace("</xdsb:Document>", "</xdsb:Document><xdsb:Document id=\"urn:uuid:99999999-9999-4999-8999-999999999999\">QUJD</xdsb:Document>"));
    // Three Document elements: the added one, the BPPC's own and its single clone.
    assertEquals(3, a.body.split("<xdsb:Document ", -1).length - 1, a.body);
  }

  @Test
  void transformsAttachmentsWithTheActionsStylesheet() throws Exception {
    Answer a = submit("/xslt", pnr);
    // <transformed shows the stylesheet ran, label L1 shows the xsltParams parameter reached it,
    // and code OLD shows it kept content of the original attachment.
    assertTrue(a.body.contains("<transformed") && a.body.contains("label=\"L1\"") && a.body.contains("code=\"OLD\""), a.body);
  }
}
