/*
 * Checks two handlers that turn a final lab result into a green pass by calling the green-pass
 * service started here. /greenpass uses the newer handler and then forwards to the registry.
 * /greenpass/files uses the original handler, which writes the service's answer to files. Each
 * submission from labResult gets a nanoTime-based uniqueId and a random entry UUID, so tests never
 * reuse IDs in the shared registry. The main test registers the result itself, posts it through
 * /greenpass, then queries and retrieves the approved entry and decodes its QR code.
 */
package com.lanbelor.xds.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.standin.GreenPassStandIn;
import com.lanbelor.standin.XdsRegistryStandIn;
import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.susi.SusiGateway;
import com.lanbelor.translog.soap.STLSoapSysOut;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.stored.XdsQualifiedQuery;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The green-pass QR code of a final lab result from the BRZ stand-in (G3 and G4). */
class GreenPassQrCodeTest {

  static XdsRegistryStandIn registry;
  static GreenPassStandIn brz;
  static SusiGateway gw;
  static String registryUrl;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    // registryUrl serves both as the gateway's repository endpoint and as the endpoint of the
    // test's own query and retrieve.
    registry = new XdsRegistryStandIn(0, "1.2.40.0.34.99.7", null, null);
    registryUrl = "http://127.0.0.1:" + registry.start() + "/xds";
    brz = new GreenPassStandIn(0);
    String brzUrl = "http://127.0.0.1:" + brz.start() + "/einbringung";
    // The newer handler has no step attribute and no endpoint of its own here, while the original
    // handler carries its own brz endpoint and has no forwarder after it.
    gw = GatewayTestSupport.start(dir, "<wse key=\"wseBRZ\" url=\"" + brzUrl + "\"/><wse key=\"wseRepository\" url=\"" + registryUrl + "\"/>"
        + "<service key=\"gp\" path=\"/greenpass\" class=\"com.lanbelor.xds.service.XdsService\">"
        + "<handler key=\"brz\" class=\"com.lanbelor.xds.handler.dsub.BRZQRCodeRequestHandler\"/>"
        + "<handler key=\"fwd\" step=\"dispatch\" class=\"com.lanbelor.xds.handler.ForwardXdsSoapToWse\" wse=\"wseRepository\"/></service>"
        + "<service key=\"orig\" path=\"/greenpass/files\" class=\"com.lanbelor.xds.service.XdsService\">"
        + "<handler key=\"brz\" class=\"com.lanbelor.xds.handler.BRZQRCodeRequestHandlerOriginal\"><wse key=\"brz\" url=\"" + brzUrl + "\"/></handler>"
        + "</service>");
  }

  @AfterAll
  static void stop() throws Exception {
    gw.stop();
    brz.stop();
    registry.stop();
  }

  /** a final lab result (LOINC 95412-3, event LABRESULTS) of the patient, with fresh ids */
  static String labResult(String pid, String uuid, boolean sampled) throws Exception {
    // The rna slot holds the result code that later appears in the QR text; serviceStartTime is
    // only added when sampled, and the refusal test leaves it out.
    String slots = "<rim:Slot name=\"urn:covidstayfree:rna\"><rim:ValueList><rim:Value>260415000^not detected</rim:Value></rim:ValueList></rim:Slot>"
        + (sampled ? "<rim:Slot name=\"serviceStartTime\"><rim:ValueList><rim:Value>20250301080000</rim:Value></rim:ValueList></rim:Slot>" : "");
    // Event code LABRESULTS, classifying the entry UUID that the final replace turns into the uuid
    // argument.
    String ev = "<rim:Classification id=\"urn:uuid:c0000000-0000-4000-8000-000000000099\" classificationScheme=\"urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4\""
        + " classifiedObject=\"urn:uuid:11111111-1111-4111-8111-111111111111\" nodeRepresentation=\"LABRESULTS\"><rim:Slot name=\"codingScheme\">"
        + "<rim:ValueList><rim:Value>1.2.40.0.34.5.3</rim:Value></rim:ValueList></rim:Slot></rim:Classification>";
    // Sets the class code, adds a PID-8 value F, inserts the slots and event code before the
    // languageCode slot and name, escapes the patient ID for XML, and makes the uniqueId "2.25."
    // plus System.nanoTime; the last replace also renames the event code's classifiedObject, so it
    // stays attached to the entry.
    return CovidQrCodeTest.fresh(GatewayTestSupport.resource("/xds/pnr-rq.xml").replace("nodeRepresentation=\"11490-0\"", "nodeRepresentation=\"95412-3\"")
        .replace("<rim:Value>PID-7|19700101</rim:Value>", "<rim:Value>PID-7|19700101</rim:Value><rim:Value>PID-8|F</rim:Value>")
        .replace("<rim:Slot name=\"languageCode\">", slots + "<rim:Slot name=\"languageCode\">")
        .replace("<rim:Name><rim:LocalizedString value=\"Entlassungsbrief\"/>", ev + "<rim:Name><rim:LocalizedString value=\"Entlassungsbrief\"/>")
        .replace("4711^^^&amp;1.2.40.0.34.99.4&amp;ISO", pid.replace("&", "&amp;")).replace("1.2.40.0.34.99.1.2.1001", "2.25." + System.nanoTime())
        .replace("urn:uuid:11111111-1111-4111-8111-111111111111", uuid));
  }

  static Map<String, byte[]> content() {
    return Map.of("doc1@example.org", "<ClinicalDocument/>".getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void finalResultIsReplacedByGreenPassPng() throws Exception {
    String pid = CovidQrCodeTest.patient();
    String uuid = "urn:uuid:" + UUID.randomUUID();
    String result = labResult(pid, uuid, true);
    // The result is registered first, so the later query can show it is no longer approved once
    // the green pass replaces it.
    CovidQrCodeTest.submitToRegistry(registryUrl, result);
    String rsp = GatewayTestSupport.postMultipart(gw, "/greenpass", result, content()).body;
    assertTrue(rsp.contains("ResponseStatusType:Success"), rsp);
    // Only approved entries are requested; exactly one, the PNG, must remain.
    List<DocumentItem> approved = new XdsQualifiedQuery(new SoapEndpoint(registryUrl, "SOAP 1.2 Protocol"), new STLSoapSysOut()).getDocumentsForPatient(null,
        pid, null, null, null, null, null, null, null, null, null, null, null, new String[] { "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" });
    assertEquals(1, approved.size());
    DocumentItem png = approved.get(0);
    assertEquals("image/png", png.getMimeType().getKey());
    assertEquals("Green Pass", png.getName());
    assertTrue(png.getReferenceIdList().get(0).startsWith("TIAT_"), png.toString());
    // The token is expected to be 32 characters long, and the link must end with it.
    assertEquals(16 * 2, png.getCustomSlotMap().get("urn:covidstayfree:epi:token").get(0).length());
    assertTrue(png.getCustomSlotMap().get("urn:covidstayfree:epi:link").get(0).endsWith(png.getCustomSlotMap().get("urn:covidstayfree:epi:token").get(0)));
    byte[] image = new XdsQualifiedQuery(new SoapEndpoint(registryUrl, "SOAP 1.2 Protocol"), new STLSoapSysOut()).retrieveDocument(png).getDocumentStream()
        .readAllBytes();
    // ZXing reads the image, binarises it and decodes the QR text.
    String qr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(image))))))
        .getText();
    // The expected fields trace back to labResult: 19700101 becomes 1970-01-01, PID-8 F becomes w,
    // the rna code 260415000 is kept, and serviceStartTime 20250301080000 yields a time starting
    // 2025-03-01T.
    assertTrue(qr.startsWith("AT|TIAT_") && qr.contains("|Max|Muster|1970-01-01|w|260415000|2025-03-01T"), qr);
  }

  @Test
  void resultTheServiceRefusesFailsTheSubmission() throws Exception {
    // Without serviceStartTime the service refuses, and the handler fails the whole submission.
    String rsp = GatewayTestSupport.postMultipart(gw, "/greenpass", labResult(CovidQrCodeTest.patient(), "urn:uuid:" + UUID.randomUUID(), false), content()).body;
    assertTrue(rsp.contains("ResponseStatusType:Failure") && rsp.contains("Requesting the green pass failed"), rsp);
  }

  @Test
  void originalHandlerWritesAnswerFiles() throws Exception {
    // The original handler writes into the working directory, so the files are resolved against
    // its absolute path.
    Path cwd = Path.of("").toAbsolutePath();
    try {
      GatewayTestSupport.postMultipart(gw, "/greenpass/files", labResult(CovidQrCodeTest.patient(), "urn:uuid:" + UUID.randomUUID(), true), content());
      assertTrue(new String(Files.readAllBytes(cwd.resolve("brzLink.txt")), StandardCharsets.UTF_8).contains("/epi/"));
      assertTrue(new String(Files.readAllBytes(cwd.resolve("brzEinbringungResponse.json")), StandardCharsets.UTF_8).contains("qrCodeImage"));
      // Bytes 1 to 3 of a PNG file signature are the ASCII letters PNG.
      assertEquals("PNG", new String(Files.readAllBytes(cwd.resolve("brzQR.png")), 1, 3, StandardCharsets.US_ASCII));
    } finally {
      // Deleted in finally, so a failed assertion still leaves no files behind for the next run.
      for (String f : new String[] { "brzLink.txt", "brzEinbringungResponse.json", "brzQR.png" })
        Files.deleteIfExists(cwd.resolve(f));
    }
  }
}
