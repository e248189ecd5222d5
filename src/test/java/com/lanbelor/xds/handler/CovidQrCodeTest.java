/*
 * Tests the COVID status page and the QR-code mail for submitted results. A static setup starts an
 * XdsRegistryStandIn, an SmtpStandIn and a gateway. The gateway has an HTTP status service with
 * CovidStatusHandler. It also has a submit service where XdsCovidQRCodeSender runs before
 * ForwardXdsSoapToWse passes the request on to the registry. result() and fresh() build a unique
 * submission from the pnr-rq template. It goes either straight to the registry, which sends no
 * mail, or through /covid/submit. token() signs JWTs with the test keystore, and page() opens the
 * status page with one.
 */
package com.lanbelor.xds.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanbelor.security.signature.jwt.JWTCreator;
import com.lanbelor.security.signature.jwt.JWTVerifier;
import com.lanbelor.standin.SmtpStandIn;
import com.lanbelor.standin.XdsRegistryStandIn;
import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.susi.GatewayTestSupport.Answer;
import com.lanbelor.susi.SusiGateway;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The COVID status page (G1) over the stand-in registry, and the QR code mails of submitted results (G2) through
 * the SMTP stand-in; tokens are signed with the test key of config/security.
 */
class CovidQrCodeTest {

  /**
   * A single value serves as the token audience, the handler's JWT_CovidStatusServletURL and the
   * qrCodeTarget URL. The QR link must start with it, so all four have to match.
   */
  static final String AUDIENCE = "http://covid.example/status";
  /**
   * Event codes under scheme 2.16.840.1.113883.6.96; only POSITIVE is configured as the handler's
   * statusIdentifier.
   */
  static final String NEGATIVE = "260415000";
  static final String POSITIVE = "260373001";
  static XdsRegistryStandIn registry;
  static SmtpStandIn smtp;
  static SusiGateway gw;
  static String registryUrl;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    registry = new XdsRegistryStandIn(0, "1.2.40.0.34.99.7", null, null);
    registryUrl = "http://127.0.0.1:" + registry.start() + "/xds";
    // The user and password must match the mail item's user and password in the submit handler, or
    // the gateway cannot log in to send.
    smtp = new SmtpStandIn(0, "gateway", "secret");
    int smtpPort = smtp.start();
    // Both handlers share the issuer and the 48-hour lifetime; token() uses the same issuer and
    // lifetime, so its tokens pass unless a test changes the issuer.
    String jwt = " JWT_issuer=\"urn:test:covid\" JWT_lifeTimeInHours=\"48\"";
    gw = GatewayTestSupport.start(dir, "cfgDir=\"" + Path.of("config").toAbsolutePath() + "\"",
        "<wse key=\"xdsRegistry\" url=\"" + registryUrl + "\"/>"
        + "<object key=\"keys\" class=\"com.lanbelor.susi.security.cfg.KeyStoreResource\" file=\"security/test-keystore.p12\""
        + " password=\"changeit\" alias=\"covid\"/>"
        + "<service key=\"status\" path=\"/covid/status\" type=\"HTTP\"><handler key=\"status\" class=\"com.lanbelor.xds.handler.CovidStatusHandler\""
        + jwt + " JWT_CovidStatusServletURL=\"" + AUDIENCE + "\"><item key=\"covidIdentifier\" classCode=\"94500-6\" schema=\"2.16.840.1.113883.6.1\"/>"
        + "<item key=\"statusIdentifier\" eventCode=\"" + POSITIVE + "\" schema=\"2.16.840.1.113883.6.96\"/></handler></service>"
        + "<service key=\"submit\" path=\"/covid/submit\" class=\"com.lanbelor.xds.service.XdsService\">"
        + "<handler key=\"qr\" class=\"com.lanbelor.xds.handler.XdsCovidQRCodeSender\"" + jwt + " JWT_HomeCommunityID=\"urn:oid:1.2.40.0.34.99\">"
        + "<item key=\"covidIdentifier\" identifierCode=\"94500-6\"/><item key=\"qrCodeTarget\" url=\"" + AUDIENCE + "\"/>"
        + "<item key=\"mail\" from=\"covid@example.org\" server=\"127.0.0.1\" port=\"" + smtpPort + "\" user=\"gateway\" password=\"secret\""
        + " tls=\"false\" starttls=\"false\"/></handler>"
        + "<handler key=\"fwd\" step=\"dispatch\" class=\"com.lanbelor.xds.handler.ForwardXdsSoapToWse\" wse=\"xdsRegistry\"/></service>");
  }

  @AfterAll
  static void stop() throws Exception {
    gw.stop();
    smtp.stop();
    registry.stop();
  }

  static String patient() {
    // Builds a random patient id: the absolute value of the UUID's high 64 bits in base 36, for
    // example 1295 gives "zz", plus the assigning-authority suffix with plain '&' signs.
    return Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()), 36) + "^^^&1.2.40.0.34.99.4&ISO";
  }

  /**
   * Formats a UTC time that many hours from now; result() uses -1 for a creation time an hour ago
   * and validHours for the service stop time, so -1 gives a result that has already expired.
   */
  static String time(long offsetHours) {
    SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(System.currentTimeMillis() + offsetHours * 3600_000L));
  }

  /** a COVID test result of the patient, created now, with the event code and valid for the hours given */
  static String result(String pid, String uid, String eventCode, long validHours) throws Exception {
    // The event-code classification points at the template's fixed document entry id; fresh()
    // later renames that id everywhere, so the reference stays valid.
    String ev = "<rim:Classification id=\"urn:uuid:" + UUID.randomUUID() + "\" classificationScheme=\"urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4\""
        + " classifiedObject=\"urn:uuid:11111111-1111-4111-8111-111111111111\" nodeRepresentation=\"" + eventCode + "\"><rim:Slot name=\"codingScheme\">"
        + "<rim:ValueList><rim:Value>2.16.840.1.113883.6.96</rim:Value></rim:ValueList></rim:Slot></rim:Classification>";
    // The patient id has its '&' escaped for the XML. The class code becomes 94500-6, the
    // configured covidIdentifier. The serviceStopTime slot and event code go in before the Name.
    // An intendedRecipient slot carries the mail address that the mail test expects as recipient.
    return fresh(GatewayTestSupport.resource("/xds/pnr-rq.xml").replace("4711^^^&amp;1.2.40.0.34.99.4&amp;ISO", pid.replace("&", "&amp;"))
        .replace("20250301101500", time(-1)).replace("nodeRepresentation=\"18842-5\"", "nodeRepresentation=\"94500-6\"")
        .replace("1.2.40.0.34.99.1.2.1001", uid).replace("<rim:Name><rim:LocalizedString value=\"Entlassungsbrief\"/>",
            "<rim:Slot name=\"serviceStopTime\"><rim:ValueList><rim:Value>" + time(validHours) + "</rim:Value></rim:ValueList></rim:Slot>" + ev
                + "<rim:Name><rim:LocalizedString value=\"Entlassungsbrief\"/>")
        .replace("<rim:Slot name=\"submissionTime\">", "<rim:Slot name=\"intendedRecipient\"><rim:ValueList><rim:Value>|^Muster^Max|^^Internet^max.muster@example.org"
            + "</rim:Value></rim:ValueList></rim:Slot><rim:Slot name=\"submissionTime\">"));
  }

  /** the submission with fresh ids of its objects */
  static String fresh(String pnr) {
    // Keeps one new UUID for each original id, so all references to the same object still match
    // after renaming.
    Map<String, String> ids = new HashMap<String, String>();
    Matcher m = Pattern.compile("urn:uuid:(11111111-1111|22222222-2222|[ace]0000000-0000)-[0-9a-f-]{19}").matcher(pnr);
    StringBuffer b = new StringBuffer();
    // appendReplacement reads '$' and '\' as special, but a random UUID contains neither, so no
    // quoting is needed.
    while (m.find())
      m.appendReplacement(b, ids.computeIfAbsent(m.group(), k -> "urn:uuid:" + UUID.randomUUID()));
    // Also gives the other fixed 1.2.40.0.34.99.1.3.2001 uid a 2.25 value based on nanoTime, so
    // repeated submissions do not clash in the registry.
    return m.appendTail(b).toString().replace("1.2.40.0.34.99.1.3.2001", "2.25." + System.nanoTime());
  }

  static void submitToRegistry(String url, String pnr) throws Exception {
    // The direct post is not multipart, so the xop:Include reference is replaced by the inline
    // Base64 of the document, and no mail is sent because the gateway is skipped.
    Answer a = GatewayTestSupport.post(url, "application/soap+xml; charset=UTF-8", pnr.replace(
        "<xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:doc1@example.org\"/>",
        Base64.getEncoder().encodeToString("<ClinicalDocument/>".getBytes(StandardCharsets.UTF_8))));
    assertTrue(a.body.contains("ResponseStatusType:Success"), a.body);
  }

  static String token(String pid, String uid) throws Exception {
    return token("urn:test:covid", pid, uid);
  }

  /**
   * Loads the covid key and certificate from the same keystore the gateway uses. It signs a
   * 48-hour token for AUDIENCE with the given issuer and the patient and document uid as subject
   * value. The tests pass only a prefix of the stored document's uid.
   */
  static String token(String issuer, String pid, String uid) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("config/security/test-keystore.p12")) {
      ks.load(in, "changeit".toCharArray());
    }
    return new JWTCreator((X509Certificate) ks.getCertificate("covid"), (RSAPrivateKey) ks.getKey("covid", "changeit".toCharArray())).create(AUDIENCE,
        issuer, new JWTVerifier.PurposeOfUse("999", "2.16.840.1.113883.6.2", "Covid Status Request"),
        new JWTVerifier.SubjectValue(JWTVerifier.SubjectValueType.XADPIT_DocumentUniqueID, pid, uid), "urn:oid:1.2.40.0.34.99", 48);
  }

  static String page(String token) throws Exception {
    // Token characters are URL-encoded, since the token travels as a query parameter.
    return GatewayTestSupport.get("http://127.0.0.1:" + gw.port() + "/covid/status?jwt_token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)).body;
  }

  @Test
  void statusPageShowsRecentNegativeResult() throws Exception {
    String pid = patient();
    submitToRegistry(registryUrl, result(pid, "2.25.1" + System.nanoTime(), NEGATIVE, 24));
    String page = page(token(pid, "2.25.1"));
    // Expects the allow text and the name taken from the intendedRecipient slot, given the
    // negative result valid for 24 hours.
    assertTrue(page.contains("Zutritt erlaubt") && page.contains("Muster Max") && page.contains("01.01.1970"), page);
  }

  @Test
  void statusPageRefusesPositiveOutdatedOrUnknown() throws Exception {
    // Three refusals: a POSITIVE result, a negative one whose stop time passed an hour ago, and a
    // patient with nothing registered.
    String positive = patient();
    submitToRegistry(registryUrl, result(positive, "2.25.2" + System.nanoTime(), POSITIVE, 24));
    String outdated = patient();
    submitToRegistry(registryUrl, result(outdated, "2.25.3" + System.nanoTime(), NEGATIVE, -1));
    for (String pid : new String[] { positive, outdated, patient() })
      assertTrue(page(token(pid, "2.25.9")).contains("Kein g&uuml;ltiger Nachweis"), pid);
  }

  @Test
  void statusPageRefusesForeignSignatureOrIssuer() throws Exception {
    String pid = patient();
    submitToRegistry(registryUrl, result(pid, "2.25.4" + System.nanoTime(), NEGATIVE, 24));
    String good = token(pid, "2.25.4");
    String other = token(patient(), "2.25.4");
    // A JWT is header.payload.signature, so this keeps the good token's header and payload and
    // appends the other token's '.signature'. The signature then no longer fits the content.
    String forged = good.substring(0, good.lastIndexOf('.')) + other.substring(other.lastIndexOf('.'));
    assertTrue(page(good).contains("Zutritt erlaubt"));
    assertTrue(page(forged).contains("Kein g&uuml;ltiger Nachweis"));
    // Signed with the right key, but with an issuer that differs from the configured JWT_issuer.
    assertTrue(page(token("urn:other:issuer", pid, "2.25.4")).contains("Kein g&uuml;ltiger Nachweis"));
  }

  @Test
  void submittedResultMailsQrCodeThatOpensStatusPage() throws Exception {
    String pid = patient();
    // Counts earlier mails so the new mail is found by index, even with mails from other tests.
    int before = smtp.received().length;
    // The attachment key must match the cid in the template's xop:Include, so the handler and
    // forwarder get the document content.
    String rsp = GatewayTestSupport.postMultipart(gw, "/covid/submit", result(pid, "2.25.5" + System.nanoTime(), NEGATIVE, 24),
        Map.of("doc1@example.org", "<ClinicalDocument/>".getBytes(StandardCharsets.UTF_8))).body;
    assertTrue(rsp.contains("ResponseStatusType:Success"), rsp);
    assertEquals(before + 1, smtp.received().length);
    MimeMessage m = smtp.received()[before];
    assertEquals("max.muster@example.org", m.getAllRecipients()[0].toString());
    // The second MIME part is expected to hold the QR-code PNG image.
    BodyPart png = SmtpStandIn.parts(m).getBodyPart(1);
    String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
        ImageIO.read(new ByteArrayInputStream(png.getInputStream().readAllBytes())))))).getText();
    assertTrue(url.startsWith(AUDIENCE + "?jwt_token="), url);
    // AUDIENCE contains no '=', so the first '=' is the one after jwt_token and the rest is the
    // token.
    String page = page(url.substring(url.indexOf('=') + 1));
    assertTrue(page.contains("Zutritt erlaubt") && page.contains("Muster Max"), page);
    // a result without the optional service stop time is mailed too
    String rq = result(pid, "2.25.6" + System.nanoTime(), NEGATIVE, 24).replaceAll("<rim:Slot name=\"serviceStopTime\">.*?</rim:Slot>", "");
    GatewayTestSupport.postMultipart(gw, "/covid/submit", rq, Map.of("doc1@example.org", "<ClinicalDocument/>".getBytes(StandardCharsets.UTF_8)));
    assertEquals(before + 2, smtp.received().length);
  }
}
