/*
 * Wraps one XdsRegistryStandIn per test class: the constructor starts it and stop() ends it. pnr
 * turns the sample request /xds/pnr-rq.xml into a submission for any patient by text replacement,
 * and document() supplies the attachment that request references. submit posts such a request
 * straight to the registry with the document inlined. getDocument reads an entry back by
 * entryUUID, so tests can check what the gateway forwarded.
 */
package com.lanbelor.xds.registry;

import com.lanbelor.standin.XdsRegistryStandIn;
import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.susi.GatewayTestSupport.Answer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The stand-in registry and the submissions and queries the registry tests send it. */
final class RegistryFixture {

  /** a new patient id */
  static String patient() {
    // Base 36 of the absolute value of random UUID bits (for example 71 gives "1z"), in the same
    // local domain as the known patient, so it is almost surely missing from the patient table.
    return Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()), 36) + "^^^&1.2.40.0.34.99.4&ISO";
  }
  /**
   * Ids in the sample request that are renewed on every call, so that two submissions do not share
   * a registry object id.
   */
  private static final Pattern IDS = Pattern.compile("urn:uuid:(11111111-1111|22222222-2222|[ace]0000000-0000)-[0-9a-f-]{19}");

  final XdsRegistryStandIn registry = new XdsRegistryStandIn(0, "1.2.40.0.34.99.7", null, null);
  final String url;

  RegistryFixture() throws Exception {
    url = "http://127.0.0.1:" + registry.start() + "/xds";
  }

  /**
   * the sample submission for the patient, with fresh ids, the document's entryUUID and uniqueId, extra slots of the
   * document and extra registry objects
   */
  static String pnr(String pid, String docUuid, String uid, String docSlots, String extra) throws Exception {
    // The & of pid are escaped to match the escaped form in the XML, and docSlots go in front of
    // every languageCode slot. The document's entryUUID is replaced before the id pass below, so
    // the caller's value survives it, and another sample uniqueId gets a fresh 2.25 value.
    String s = GatewayTestSupport.resource("/xds/pnr-rq.xml").replace("4711^^^&amp;1.2.40.0.34.99.4&amp;ISO", pid.replace("&", "&amp;"))
        .replace("<rim:Slot name=\"languageCode\">", docSlots + "<rim:Slot name=\"languageCode\">")
        .replace("urn:uuid:11111111-1111-4111-8111-111111111111", docUuid)
        .replace("1.2.40.0.34.99.1.2.1001", uid).replace("1.2.40.0.34.99.1.3.2001", "2.25." + Math.abs(UUID.randomUUID().getLeastSignificantBits()));
    Map<String, String> fresh = new HashMap<String, String>();
    Matcher m = IDS.matcher(s);
    StringBuffer b = new StringBuffer();
    // computeIfAbsent gives each sample id one fresh value that is reused at every occurrence, so
    // associations keep pointing at the right objects.
    while (m.find())
      m.appendReplacement(b, fresh.computeIfAbsent(m.group(), k -> "urn:uuid:" + UUID.randomUUID()));
    m.appendTail(b);
    // extra, for example an rplc() association, becomes one more registry object.
    return b.toString().replace("</rim:RegistryObjectList>", extra + "</rim:RegistryObjectList>");
  }

  static String rplc(String source, String target) {
    // source is the new document's entryUUID and target the entryUUID of the document it replaces.
    return "<rim:Association id=\"urn:uuid:" + UUID.randomUUID() + "\" associationType=\"urn:ihe:iti:2007:AssociationType:RPLC\" sourceObject=\""
        + source + "\" targetObject=\"" + target + "\"/>";
  }

  static Map<String, byte[]> document() throws Exception {
    return Map.of("doc1@example.org", GatewayTestSupport.resource("/xds/bppc-cda.xml").getBytes(StandardCharsets.UTF_8));
  }

  /** a document of the patient, with extra slots, submitted straight to the registry */
  String submit(String pid, String uid, String docSlots) throws Exception {
    String uuid = "urn:uuid:" + UUID.randomUUID();
    // Posted as plain SOAP rather than multipart, so the xop reference is replaced by the base64
    // content. A failed submission throws with the registry's answer, failing the test at setup.
    Answer a = GatewayTestSupport.post(url, "application/soap+xml; charset=UTF-8", pnr(pid, uuid, uid, docSlots, "").replace(
        "<xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:doc1@example.org\"/>",
        java.util.Base64.getEncoder().encodeToString(document().get("doc1@example.org"))));
    if (!a.body.contains("ResponseStatusType:Success"))
      throw new IllegalStateException(a.body);
    return uuid;
  }

  /** the registry's GetDocuments answer for an entryUUID */
  String getDocument(String uuid) throws Exception {
    // Stored query by entryUUID returning LeafClass with composed objects. An unknown uuid yields
    // an answer without the entry, which the tests detect with contains.
    return GatewayTestSupport.post(url, "application/soap+xml; charset=UTF-8", "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
        + " xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Header><a:Action>urn:ihe:iti:2007:RegistryStoredQuery</a:Action>"
        + "<a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID></s:Header><s:Body><q:AdhocQueryRequest"
        + " xmlns:q=\"urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0\" xmlns:rim=\"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0\">"
        + "<q:ResponseOption returnType=\"LeafClass\" returnComposedObjects=\"true\"/><rim:AdhocQuery id=\"urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4\">"
        + "<rim:Slot name=\"$XDSDocumentEntryEntryUUID\"><rim:ValueList><rim:Value>('" + uuid + "')</rim:Value></rim:ValueList></rim:Slot>"
        + "</rim:AdhocQuery></q:AdhocQueryRequest></s:Body></s:Envelope>").body;
  }

  void stop() throws Exception {
    registry.stop();
  }
}
