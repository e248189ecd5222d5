/*
 * Checks how the SOO handlers set the MDRElgaSOOFlag slot of a forwarded submission, either by a
 * database lookup (/db, /pri) or by REST calls (/rest). Setup inserts two encounter rows tagged
 * with a per-run suffix into the PostgreSQL encounter table, starts EncounterServiceStandIn from a
 * JSON file, and starts an echo gateway whose handler answers with the request, so the flag is
 * read from the echoed submission. Each service runs its SOO handler, then ProbeHandler to record
 * the encounter flags it cached, then forwards. After all tests, the rows with this run's suffix
 * are deleted.
 */
package com.lanbelor.xds.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.standin.EncounterServiceStandIn;
import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.susi.SusiGateway;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SOO flag of submitted documents from the encounter table (the real database of config/db/encounter.sql) and
 * from the encounter and SOO services; each service forwards to an echo gateway, so the answer is the request as
 * forwarded.
 */
class SooStatusTest {

  static final String DB = "jdbc:postgresql://127.0.0.1:5432/susixds";
  /**
   * An eight-character random suffix keeps this run's rows apart from rows left by other runs, and
   * lets the cleanup match only its own rows.
   */
  static final String RUN = UUID.randomUUID().toString().substring(0, 8);
  static SusiGateway echo;
  static SusiGateway gw;
  static EncounterServiceStandIn services;

  /**
   * Handler order matters: the SOO handler passed in runs first, ProbeHandler then records the
   * cache keys it set, and fwd forwards to wse "echo" at the dispatch step.
   */
  static String service(String path, String handlers) {
    return "<service key=\"" + path.substring(1) + "\" path=\"" + path + "\" class=\"com.lanbelor.xds.service.XdsService\">" + handlers
        + "<handler key=\"probe\" class=\"com.lanbelor.xds.handler.ProbeHandler\" read=\"Document_soo,Document_isInPatient,Document_isIdent,"
        + "Document_discharedDate\"/><handler key=\"fwd\" step=\"dispatch\" class=\"com.lanbelor.xds.handler.ForwardXdsSoapToWse\" wse=\"echo\"/></service>";
  }

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    try (Connection c = DriverManager.getConnection(DB, "postgres", "");
        PreparedStatement s = c.prepareStatement("INSERT INTO encounter (encounter, pri, discts, inpat, soo) VALUES (?, ?, ?, ?, ?)")) {
      // Each row lists encounter prefix, pri, discts, inpat and soo in that order: S is an
      // inpatient with SOO and a discharge value, and P is an inpatient with pri 0, no discharge
      // value and soo 0.
      for (String[] r : new String[][] { { "S" + RUN, "1", "20250302", "1", "1" }, { "P" + RUN, "0", null, "1", "0" } }) {
        // Every encounter gets the same CX tail after its prefix and suffix; the cleanup pattern
        // relies on this.
        s.setString(1, r[0] + "^^^&1.2.3&ISO");
        for (int i = 1; i < 5; i++)
          s.setString(i + 1, r[i]);
        s.executeUpdate();
      }
    }
    services = new EncounterServiceStandIn(0, Path.of("config/soo/encounters.json"));
    String url = "http://127.0.0.1:" + services.start();
    echo = GatewayTestSupport.start(dir, "<service key=\"echo\" path=\"/echo\" class=\"com.lanbelor.xds.service.XdsService\">"
        + "<handler key=\"mock\" step=\"dispatch\" class=\"com.lanbelor.xds.handler.artifact.XDSMockTestHandler\"/></service>");
    gw = GatewayTestSupport.start(dir, "<wse key=\"echo\" url=\"http://127.0.0.1:" + echo.port() + "/echo\"/>"
        + "<object key=\"EncounterDatasource\" class=\"com.melvitro.dto.susi.DtoDSService\" url=\"" + DB + "\" user=\"postgres\"/>"
        + service("/db", "<handler key=\"soo\" class=\"com.lanbelor.xds.handler.soo.XdsSooDbResolver\"/>")
        + service("/pri", "<handler key=\"soo\" class=\"com.lanbelor.xds.handler.soo.XdsSooPRIDbResolver\"/>")
        + service("/rest", "<handler key=\"soo\" class=\"com.lanbelor.xds.handler.soo.XdsFetchSooStatus\"><wse key=\"sooWse\" url=\"" + url
            + "/soo\"/><wse key=\"encounterWse\" url=\"" + url + "/encounter\"/></handler>"));
  }

  @AfterAll
  static void stop() throws Exception {
    gw.stop();
    echo.stop();
    services.stop();
    try (Connection c = DriverManager.getConnection(DB, "postgres", "");
        PreparedStatement s = c.prepareStatement("DELETE FROM encounter WHERE encounter LIKE ?")) {
      // "_" matches the one-letter prefix S or P and "^%" matches any tail after the ID, so only
      // this run's rows are deleted.
      s.setString(1, "_" + RUN + "^%");
      s.executeUpdate();
    }
  }

  /** the SOO flag of the forwarded submission of a document of the encounter */
  static String sooFlag(String path, String encounter) throws Exception {
    // The encounter is inserted into a referenceIdList slot as an encounterId reference, placed
    // before the languageCode slot; "&" is escaped because the value goes into XML.
    String pnr = GatewayTestSupport.resource("/xds/pnr-rq.xml").replace("<rim:Slot name=\"languageCode\">",
        "<rim:Slot name=\"urn:ihe:iti:xds:2013:referenceIdList\"><rim:ValueList><rim:Value>" + encounter.replace("&", "&amp;")
            + "^urn:ihe:iti:xds:2015:encounterId</rim:Value></rim:ValueList></rim:Slot><rim:Slot name=\"languageCode\">");
    String body = GatewayTestSupport.postMultipart(gw, path, pnr,
        Map.of("doc1@example.org", GatewayTestSupport.resource("/xds/bppc-cda.xml").getBytes(StandardCharsets.UTF_8))).body;
    // The flag is read from the slot of the forwarded submission; if the handler set no flag, find
    // fails and the test fails with the body shown.
    Matcher m = Pattern.compile("name=\"MDRElgaSOOFlag\"><rim:ValueList><rim:Value>([^<]*)<").matcher(body);
    assertTrue(m.find(), body);
    return m.group(1);
  }

  @Test
  void dbResolverSetsSooFlagAndCachesEncounterFlags() throws Exception {
    assertEquals("1", sooFlag("/db", "S" + RUN + "^^^&1.2.3&ISO"));
    // ProbeHandler stores values as strings, so cached booleans read as "true" or "false".
    assertEquals("true", ProbeHandler.RECORD.get("Document_soo"));
    assertEquals("true", ProbeHandler.RECORD.get("Document_isInPatient"));
    assertEquals("true", ProbeHandler.RECORD.get("Document_isIdent"));
    assertEquals("20250302", ProbeHandler.RECORD.get("Document_discharedDate"));
  }

  @Test
  void priResolverGivesZeroForInpatientWithoutSoo() throws Exception {
    assertEquals("0", sooFlag("/pri", "P" + RUN + "^^^&1.2.3&ISO"));
    assertEquals("false", ProbeHandler.RECORD.get("Document_isIdent"));
    // An empty string rather than "null" means a value was cached for Document_discharedDate even
    // though the row has no discharge value.
    assertEquals("", ProbeHandler.RECORD.get("Document_discharedDate"));
  }

  @Test
  void dbResolverGivesNaForUnknownEncounter() throws Exception {
    // An encounter with no row in the table gives "NA".
    assertEquals("NA", sooFlag("/db", "X" + RUN + "^^^&1.2.3&ISO"));
  }

  @Test
  void restServicesSetSooFlag() throws Exception {
    // These answers come from config/soo/encounters.json, which must contain E100 and E200 for
    // this assignment authority.
    assertEquals("1", sooFlag("/rest", "E100^^^&1.2.40.0.34.99.9&ISO"));
    assertEquals("0", sooFlag("/rest", "E200^^^&1.2.40.0.34.99.9&ISO"));
  }

  @Test
  void restUnknownEncounterGetsFailedValidationStatus() throws Exception {
    // An encounter the services do not know gives 2.
    assertEquals("2", sooFlag("/rest", "E999^^^&1.2.40.0.34.99.9&ISO"));
  }
}
