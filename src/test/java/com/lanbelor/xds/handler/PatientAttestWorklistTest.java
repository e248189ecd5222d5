/*
 * Runs the attest worklist's three HTTP handlers end to end against a fresh gateway for each test,
 * with the test itself writing the worklist items. Each service's handler holds a memory cache
 * provider with the same cacheName, so the test takes the provider from the "get" service and
 * writes items straight into it; the other handlers see them through the shared cache. Every test
 * seeds one pending patient and one in-progress patient, then checks the JSON bodies as the
 * handlers change or remove those items.
 */
package com.lanbelor.xds.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.cache.SusiBaseCacheProvider;
import com.lanbelor.cache.access.ObjectCacheAccess;
import com.lanbelor.cache.entry.ObjectCacheEntry;
import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.susi.SusiGateway;
import com.lanbelor.translog.soap.STLSoapSysOut;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The attest worklist over HTTP: three services whose handlers each hold a provider of the same named cache; the
 * test puts the items into it as the worklist's producer would.
 */
class PatientAttestWorklistTest {

  SusiGateway gw;
  ObjectCacheAccess cache;
  String base;

  /**
   * Builds one service mounted at /worklist/<name> whose handler "h" holds a cache object; every
   * call uses the same cacheName, so all three handlers work on one cache.
   */
  static String service(String name, String handler) {
    return "<service key=\"" + name + "\" path=\"/worklist/" + name + "\" type=\"HTTP\"><handler key=\"h\" class=\"com.lanbelor.xds.handler."
        + handler + "\"><object key=\"cache\" class=\"com.lanbelor.cache.SusiMemoryCacheProvider\" cacheName=\"attest-test\"/></handler></service>";
  }

  @BeforeEach
  void start(@TempDir Path dir) throws Exception {
    gw = GatewayTestSupport.start(dir, service("get", "PatientAttestWorklistGetHandler") + service("status", "PatientAttestWorklistStatusHandler")
        + service("delete", "PatientAttestWorklistDeleteHandler"));
    // The provider is found by config keys get, then h, then cache; any of the three services
    // would do, since they share the cache name.
    SusiBaseCacheProvider p = (SusiBaseCacheProvider) gw.root().getCL("get").getCL("h").getCL("cache");
    cache = new ObjectCacheAccess(new STLSoapSysOut(), p);
    // Clearing starts every test from an empty cache, whatever earlier tests left under the same
    // cache name, so the totals below stay at 2.
    cache.clear();
    base = "http://127.0.0.1:" + gw.port() + "/worklist/";
  }

  @AfterEach
  void stop() throws Exception {
    gw.stop();
  }

  void add(String pid, boolean inProgress) {
    PatientAttestWorklistItem i = new PatientAttestWorklistItem();
    i.setIsInProgress(inProgress);
    cache.add(new ObjectCacheEntry(pid, i));
  }

  @Test
  void getHandsOutEachPendingPatientOnce() throws Exception {
    add("P1", false);
    add("P2", true);
    // The first get hands out the pending P1, marks it in progress and reports total 2; the second
    // call finds nothing pending and answers with "-" as the patient ID.
    assertEquals("{\"patientid\":P1, \"total\":2}", GatewayTestSupport.get(base + "get").body);
    assertTrue(((PatientAttestWorklistItem) cache.get("P1")).isInProgress());
    assertEquals("{\"patientid\":-, \"total\":2}", GatewayTestSupport.get(base + "get").body);
  }

  @Test
  void statusCountsTogglesAndClears() throws Exception {
    add("P1", false);
    add("P2", true);
    // Status counts all items and those in progress (only P2 at first); the patientID request
    // flips P2's flag and reports its new value false, so the next count drops to 0.
    assertEquals("{\"total\":2, \"inProgess\":1}", GatewayTestSupport.get(base + "status?status").body);
    assertEquals("{\"patientid\":P2, \"progress\":false}", GatewayTestSupport.get(base + "status?patientID=P2").body);
    assertEquals("{\"total\":2, \"inProgess\":0}", GatewayTestSupport.get(base + "status?status").body);
    // The clear parameter empties the whole cache, which is why P1 can no longer be read
    // afterwards.
    assertEquals("{\"clear\":success}", GatewayTestSupport.get(base + "status?clear=&status").body);
    assertEquals(null, cache.get("P1"));
  }

  @Test
  void deleteRemovesOnlyPatientsInProgress() throws Exception {
    add("P1", false);
    add("P2", true);
    // Status codes as these calls show them: 1 for a patient not in progress, which stays cached;
    // 0 when an in-progress one is removed; 2 once it is gone; 3 with no patientID given.
    assertEquals("{\"patientid\":P1, \"status\":1}", GatewayTestSupport.get(base + "delete?patientID=P1").body);
    assertEquals("{\"patientid\":P2, \"status\":0}", GatewayTestSupport.get(base + "delete?patientID=P2").body);
    assertEquals("{\"patientid\":P2, \"status\":2}", GatewayTestSupport.get(base + "delete?patientID=P2").body);
    assertEquals("{\"patientid\":-, \"status\":3}", GatewayTestSupport.get(base + "delete").body);
    assertTrue(cache.get("P1") != null);
  }
}
