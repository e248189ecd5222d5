package com.lanbelor.xds.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.standin.PatientStandIn;
import com.lanbelor.susi.GatewayTestSupport;
import com.lanbelor.susi.GatewayTestSupport.Answer;
import com.lanbelor.susi.SusiGateway;
import com.lanbelor.xds.handler.ProbeHandler;

import java.io.File;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Handlers that check or find the patient, against the PIX/PDQ stand-in with the shipped patient table. */
class PatientHandlersTest {

  static final String KNOWN = "4711^^^&1.2.40.0.34.99.4&ISO";
  static RegistryFixture reg;
  static PatientStandIn patients;
  static SusiGateway gw;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    reg = new RegistryFixture();
    patients = new PatientStandIn(0, new File("config/patients.txt"), null);
    String pix = "http://127.0.0.1:" + patients.start() + "/pix";
    gw = GatewayTestSupport.start(dir, "<wse key=\"registry\" url=\"" + reg.url + "\"/><wse key=\"queryWse\" url=\"" + reg.url + "\"/>"
        + "<object key=\"pixClient\" class=\"com.lanbelor.susi.hl7.client.PixV3ClientResource\"><wse key=\"pix\" url=\"" + pix + "\"/></object>"
        + "<object key=\"pdqClient\" class=\"com.lanbelor.susi.hl7.client.PdqV3ClientResource\"><wse key=\"pdq\" url=\"" + pix + "\"/></object>"
        + "<object key=\"referenceDomain\" class=\"com.lanbelor.susi.core.resource.domain.DomainImpl\" id=\"1.2.40.0.10.1.4.3.1\"/>"
        + "<object key=\"sourceDomains\" class=\"com.lanbelor.susi.core.resource.domain.DomainsImpl\">"
        + "<object key=\"local\" class=\"com.lanbelor.susi.core.resource.domain.DomainImpl\" id=\"1.2.40.0.34.99.4\"/></object>"
        + RegistryHandlersTest.service("/feed", "<handler key=\"check\" class=\"com.lanbelor.xds.handler.mdr.XdsSubmissionPatientCheckHandler\"/>")
        + RegistryHandlersTest.service("/findOnly", "<handler key=\"check\" class=\"com.lanbelor.xds.handler.mdr.XdsSubmissionPatientCheckHandler\" errorIfNotFound=\"true\"/>")
        + RegistryHandlersTest.service("/checkPix", "<handler key=\"check\" class=\"com.lanbelor.xds.handler.XDSCheckPatientInPix\"/>")
        + RegistryHandlersTest.service("/checkPdq", "<handler key=\"check\" class=\"com.lanbelor.xds.handler.XDSCheckPatientInPix\" usePdq=\"true\"/>")
        + RegistryHandlersTest.service("/dumpPatient", "<handler key=\"dump\" class=\"com.lanbelor.xds.handler.XdsDumpDocAndRelatedSubmitHandler\"/>"
            + "<handler key=\"probe\" class=\"com.lanbelor.xds.handler.ProbeHandler\" read=\"PAT_FamilyName,PAT_BirthDate,PAT_1.2.40.0.10.1.4.3.1\"/>"));
  }

  @AfterAll
  static void stop() throws Exception {
    gw.stop();
    patients.stop();
    reg.stop();
  }

  static Answer submit(String path, String pid) throws Exception {
    return GatewayTestSupport.postMultipart(gw, path, RegistryFixture.pnr(pid, "urn:uuid:" + UUID.randomUUID(),
        "2.25." + Math.abs(UUID.randomUUID().getLeastSignificantBits()), "", ""), RegistryFixture.document());
  }

  @Test
  void submissionForAPatientUnknownToPixIsRefused() throws Exception {
    assertTrue(submit("/checkPix", KNOWN).body.contains("ResponseStatusType:Success"));
    Answer a = submit("/checkPix", RegistryFixture.patient());
    assertTrue(a.body.contains("XDSUnknownPatientId") && a.body.contains("ResponseStatusType:Failure"), a.body);
  }

  @Test
  void submissionForAPatientUnknownToPdqIsRefused() throws Exception {
    assertTrue(submit("/checkPdq", KNOWN).body.contains("ResponseStatusType:Success"));
    Answer a = submit("/checkPdq", RegistryFixture.patient());
    assertTrue(a.body.contains("XDSUnknownPatientId"), a.body);
  }

  @Test
  void submittedPatientMissingInPdqIsFedToPix() throws Exception {
    String pid = RegistryFixture.patient();
    assertTrue(submit("/feed", pid).body.contains("ResponseStatusType:Success"));
    String id = pid.substring(0, pid.indexOf('^'));
    assertTrue(patients.patients().stream().anyMatch(p -> "Muster".equals(p.family) && p.getId().stream().anyMatch(i -> id.equals(i.getExtension()))));
    assertTrue(submit("/findOnly", pid).body.contains("ResponseStatusType:Success"));
  }

  @Test
  void submittedPatientIsRefusedWhenPdqFindsNoneOrSeveral() throws Exception {
    assertTrue(submit("/findOnly", RegistryFixture.patient()).body.contains("XDSUnknownPatientId"));
    assertTrue(submit("/feed", "4799^^^&1.2.40.0.34.99.4&ISO").body.contains("XDSUnknownPatientId"));
  }

  @Test
  void pdqPatientIsCachedWithTheSubmission() throws Exception {
    ProbeHandler.RECORD.clear();
    assertTrue(submit("/dumpPatient", KNOWN).body.contains("ResponseStatusType:Success"));
    assertEquals("Muster", ProbeHandler.RECORD.get("PAT_FamilyName"));
    assertEquals("19700101", ProbeHandler.RECORD.get("PAT_BirthDate"));
    assertEquals("1.2.40.0.10.1.4.3.1^1001010170", ProbeHandler.RECORD.get("PAT_1.2.40.0.10.1.4.3.1"));
  }
}
