/*
 * Tests the RAD-69 imaging retrieve handlers by running a gateway with one service per handler
 * class, all pointing at a DICOMweb server and an imaging RAD-69 server that read the same sample
 * directory. start() writes the samples, starts both servers on ports they choose, and then starts
 * the gateway with those URLs wired into each service's handler config. Each test builds a request
 * with rad69(), posts it through retrieve(), and compares the returned attachments byte for byte
 * with the sample files. stop() stops the gateway before the two servers.
 */
package com.lanbelor.xds.registry;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.standin.DicomWebStandIn;
import com.lanbelor.standin.XdsRegistryStandIn;
import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.susi.SusiGateway;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** RAD-69 answered from the DICOMweb stand-in (WADO-URI, QIDO-RS) or forwarded to the imaging repository stand-in. */
class ImagingRetrieveTest {

  static final String REPO = "1.2.40.0.34.99.8";
  static final String HANDLERS = "com.lanbelor.xds.handler.";
  static File dicom;
  static DicomWebStandIn web;
  static XdsRegistryStandIn imaging;
  static SusiGateway gw;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    dicom = dir.resolve("dicom").toFile();
    DicomSamples.write(dicom);
    // Removes kos.dcm from the written samples, so the directory that both servers read holds only
    // the image instances.
    new File(dicom, "kos.dcm").delete();
    // Port 0 is passed in, and the URL is built from the port that start() returns.
    web = new DicomWebStandIn(0, dicom);
    String base = "http://127.0.0.1:" + web.start();
    imaging = new XdsRegistryStandIn(0, REPO, null, dicom);
    String rad69 = "http://127.0.0.1:" + imaging.start() + "/rad69";
    Files.createDirectories(dir.resolve("cache"));
    String wado = "<wse key=\"wadoWSE\" url=\"" + base + "/wado\"/>";
    // These endpoint maps are keyed by the repository unique id, so a stream handler picks its
    // QIDO and WADO URLs by the RepositoryUniqueId of each request.
    String byRepo = "<object key=\"qidoEndpoints\"><wse key=\"" + REPO + "\" url=\"" + base + "/rs\"/></object>"
        + "<object key=\"wadoEndpoints\"><wse key=\"" + REPO + "\" url=\"" + base + "/wado\"/></object>";
    // The WADO URL nested under the source object differs from the top-level wadoWSE URL. The
    // /memory tests therefore depend on which of the two the handler follows.
    String source = "<object key=\"source\" uniqueId=\"" + REPO + "\" class=\"com.lanbelor.susi.core.resource.community.XdsRepositoryCfgImpl\"><wse key=\"wado\" url=\"" + base
        + "/wado\"/></object><wse key=\"wadoWSE\" url=\"" + base + "/elsewhere\"/>";
    // Each service mounts one handler class under its own path. /cache and /cacheAlias share one
    // config under two class names. /cacheRs points at /rs with useWadoRS set. /checkTs adds
    // checkTransferSyntax to the stream config. /forward sends the request on to the imaging
    // server's /rad69.
    gw = GatewayTestSupport.start(dir, service("/memory", "xdsi.wado.XDSI2WadoMemoryHandler", source)
        + service("/old", "XDSI2WadoHandler", wado)
        + service("/cache", "xdsi.wado.XDSI2WadoCacheFileHandler", "<attr name=\"cacheDir\" value=\"" + dir.resolve("cache") + "\"/><wse key=\""
            + REPO + "\" url=\"" + base + "/wado\"/>")
        + service("/cacheAlias", "xdsi.XDSI2WadoCacheFileHandler", "<attr name=\"cacheDir\" value=\"" + dir.resolve("cache") + "\"/><wse key=\""
            + REPO + "\" url=\"" + base + "/wado\"/>")
        + service("/cacheRs", "xdsi.wado.XDSI2WadoCacheFileHandler", "<attr name=\"cacheDir\" value=\"" + dir.resolve("cache") + "\"/><attr name=\"useWadoRS\""
            + " value=\"true\"/><wse key=\"" + REPO + "\" url=\"" + base + "/rs\"/>")
        + service("/stream", "xdsi.wado.XDSI2WadoStreamHandler", byRepo)
        + service("/streamV2", "xdsi.wado.XDSI2WadoStreamHandlerV2", byRepo)
        + service("/streamTest", "xdsi.test.XDSI2WadoStreamTestHandler", byRepo)
        + service("/checkTs", "xdsi.wado.XDSI2WadoStreamHandlerV2", byRepo + "<attr name=\"checkTransferSyntax\" value=\"true\"/>")
        + service("/forward", "xdsi.wado.XDSI2Rad69ForwardByRetUIDHandler2", "<wse key=\"" + REPO + "\" url=\"" + rad69 + "\"/>"));
  }

  /**
   * The service key is the path without its slash. For example, service("/old",
   * "XDSI2WadoHandler", wado) gives key "old", path "/old" and handler class HANDLERS +
   * "XDSI2WadoHandler", with wado as the handler's children.
   */
  static String service(String path, String handler, String children) {
    return "<service key=\"" + path.substring(1) + "\" path=\"" + path + "\" class=\"com.lanbelor.xds.service.XdsService\"><handler key=\"rad69\" class=\""
        + HANDLERS + handler + "\">" + children + "</handler></service>";
  }

  @AfterAll
  static void stop() throws Exception {
    // The gateway is stopped before the servers it calls.
    gw.stop();
    web.stop();
    imaging.stop();
  }

  /**
   * This value closes the first TransferSyntaxUID element and opens a second one. Put into rad69's
   * single element, it yields a list of two syntaxes.
   */
  static final String BOTH_TS = "1.2.840.10008.1.2.1</r:TransferSyntaxUID><r:TransferSyntaxUID>1.2.840.10008.1.2";

  /**
   * Builds one DocumentRequest per SOP instance uid, all under the same repository, study and
   * series. Every call gets a fresh MessageID.
   */
  static String rad69(String tsuid, String... sops) {
    StringBuilder docs = new StringBuilder();
    for (String sop : sops)
      docs.append("<x:DocumentRequest><x:RepositoryUniqueId>").append(REPO).append("</x:RepositoryUniqueId><x:DocumentUniqueId>").append(sop)
          .append("</x:DocumentUniqueId></x:DocumentRequest>");
    return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Header>"
        + "<a:Action>urn:ihe:rad:2009:RetrieveImagingDocumentSet</a:Action><a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID></s:Header>"
        + "<s:Body><r:RetrieveImagingDocumentSetRequest xmlns:r=\"urn:ihe:rad:xdsi-b:2009\" xmlns:x=\"urn:ihe:iti:xds-b:2007\">"
        + "<r:StudyRequest studyInstanceUID=\"" + DicomSamples.STUDY + "\"><r:SeriesRequest seriesInstanceUID=\"" + DicomSamples.SERIES + "\">" + docs
        + "</r:SeriesRequest></r:StudyRequest><r:TransferSyntaxUIDList><r:TransferSyntaxUID>" + tsuid
        + "</r:TransferSyntaxUID></r:TransferSyntaxUIDList></r:RetrieveImagingDocumentSetRequest></s:Body></s:Envelope>";
  }

  /** the answer: its SOAP part's text and the documents by their unique id */
  static Map<String, byte[]> retrieve(String path, String request, StringBuilder soap) throws Exception {
    return retrieveAt("http://127.0.0.1:" + gw.port() + path, request, soap);
  }

  /**
   * Posts the request as SOAP 1.2 and requires HTTP 200. The reply is parsed as plain SOAP or as
   * multipart, depending on the Content-Type it carries.
   */
  static Map<String, byte[]> retrieveAt(String url, String request, StringBuilder soap) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "application/soap+xml; charset=UTF-8");
    try (OutputStream out = con.getOutputStream()) {
      out.write(request.getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, con.getResponseCode());
    byte[] body;
    try (InputStream in = con.getInputStream()) {
      body = in.readAllBytes();
    }
    MimeHeaders mh = new MimeHeaders();
    mh.addHeader("Content-Type", con.getContentType());
    // DYNAMIC_SOAP_PROTOCOL lets the factory pick the SOAP version from the reply's own
    // Content-Type, which is passed in through the MIME headers.
    SOAPMessage m = MessageFactory.newInstance(SOAPConstants.DYNAMIC_SOAP_PROTOCOL).createMessage(mh, new ByteArrayInputStream(body));
    java.io.ByteArrayOutputStream env = new java.io.ByteArrayOutputStream();
    // The SOAP part is serialised back to text so that tests can search it for status codes and
    // errors.
    javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(m.getSOAPPart().getContent(),
        new javax.xml.transform.stream.StreamResult(env));
    soap.append(env.toString(StandardCharsets.UTF_8));
    Map<String, byte[]> parts = new HashMap<>();
    for (Iterator<?> it = m.getAttachments(); it.hasNext();) {
      AttachmentPart p = (AttachmentPart) it.next();
      // Content-IDs arrive in angle brackets. For example, "<doc1>" is stored under "doc1".
      parts.put(p.getContentId().replaceAll("^<|>$", ""), p.getRawContentBytes());
    }
    Map<String, byte[]> docs = new HashMap<>();
    NodeList rsp = m.getSOAPBody().getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", "DocumentResponse");
    for (int i = 0; i < rsp.getLength(); i++) {
      Element r = (Element) rsp.item(i);
      // Only the first DocumentUniqueId of each DocumentResponse is read.
      String uid = r.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", "DocumentUniqueId").item(0).getTextContent();
      Element inc = (Element) r.getElementsByTagNameNS("http://www.w3.org/2004/08/xop/include", "Include").item(0);
      // When the response has no xop:Include, the attachment is looked up by the document's unique
      // id. Otherwise the "cid:" prefix is cut from href, so "cid:abc" becomes "abc". If no
      // attachment matches, the map holds null.
      docs.put(uid, inc == null ? parts.get(uid) : parts.get(inc.getAttribute("href").substring(4)));
    }
    return docs;
  }

  @ParameterizedTest
  @ValueSource(strings = { "/memory", "/old", "/cache", "/cacheAlias", "/cacheRs", "/stream", "/streamV2", "/streamTest", "/forward" })
  void bothInstancesComeBackAsStored(String path) throws Exception {
    StringBuilder soap = new StringBuilder();
    // Asks for both stored instances while offering both transfer syntaxes of BOTH_TS.
    Map<String, byte[]> parts = retrieve(path, rad69(BOTH_TS, DicomSamples.IMG1, DicomSamples.IMG2), soap);
    assertTrue(soap.toString().contains("ResponseStatusType:Success"), soap.toString());
    // The bytes must equal the sample file exactly, so no handler may re-encode an instance when
    // its stored syntax is offered.
    assertArrayEquals(Files.readAllBytes(new File(dicom, "img1.dcm").toPath()), parts.get(DicomSamples.IMG1), soap.toString());
    assertArrayEquals(Files.readAllBytes(new File(dicom, "img2.dcm").toPath()), parts.get(DicomSamples.IMG2));
  }

  @ParameterizedTest
  @ValueSource(strings = { "/memory", "/old", "/cache", "/stream", "/streamV2", "/streamTest", "/forward" })
  void unknownInstanceGetsAnErrorEntry(String path) throws Exception {
    StringBuilder soap = new StringBuilder();
    // One known instance and one uid that is not in the sample directory. The reply must be
    // PartialSuccess, carry a RegistryError located at the unknown uid, and still deliver the
    // known instance.
    Map<String, byte[]> docs = retrieve(path, rad69(BOTH_TS, DicomSamples.IMG1, "1.2.40.0.34.99.9.404"), soap);
    assertTrue(soap.toString().contains("PartialSuccess"), soap.toString());
    assertTrue(soap.toString().matches("(?s).*RegistryError [^>]*location=\"1\\.2\\.40\\.0\\.34\\.99\\.9\\.404\".*"), soap.toString());
    assertArrayEquals(Files.readAllBytes(new File(dicom, "img1.dcm").toPath()), docs.get(DicomSamples.IMG1));
  }

  @ParameterizedTest
  @ValueSource(strings = { "/memory", "/old", "/cache", "/stream", "/streamV2", "/streamTest" })
  void imagingTransferSyntaxAsksForJpegOfThatSize(String path) throws Exception {
    StringBuilder soap = new StringBuilder();
    // The first syntax in the list is not a DICOM one. The handlers are expected to answer with an
    // image of 8 by 8 pixels and an image/ MIME type instead of the DICOM file.
    byte[] jpeg = retrieve(path, rad69("1.2.40.0.34.11.4000.9.8</r:TransferSyntaxUID><r:TransferSyntaxUID>1.2.840.10008.1.2", DicomSamples.IMG2), soap).get(DicomSamples.IMG2);
    assertTrue(soap.toString().contains("<mimeType>image/"), soap.toString());
    java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new ByteArrayInputStream(jpeg));
    assertEquals(8, img.getWidth());
    assertEquals(8, img.getHeight());
  }

  @Test
  void storedTransferSyntaxNotAskedForIsRefusedWhenChecked() throws Exception {
    StringBuilder soap = new StringBuilder();
    // Offers only a syntax that the test expects the stored instances not to match. With
    // checkTransferSyntax set, the whole request must fail with [E102] and no documents may come
    // back.
    Map<String, byte[]> docs = retrieve("/checkTs", rad69("1.2.840.10008.1.2.4.50", DicomSamples.IMG1, DicomSamples.IMG2), soap);
    assertTrue(soap.toString().contains("ResponseStatusType:Failure"), soap.toString());
    assertTrue(soap.toString().contains("[E102]"), soap.toString());
    assertTrue(docs.isEmpty());
  }
}
