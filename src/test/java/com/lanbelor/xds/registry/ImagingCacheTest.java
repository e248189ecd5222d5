package com.lanbelor.xds.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.standin.DicomWebStandIn;
import com.lanbelor.standin.XdsRegistryStandIn;
import com.lanbelor.susi.SusiGateway;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The local DICOM cache (a DICOMweb stand-in over a folder holding image 1) in front of the remote imaging repository
 * (RAD-69 by the registry stand-in, DICOMweb by a second stand-in, both holding images 1 and 2).
 */
class ImagingCacheTest {

  static final String H = "com.lanbelor.xds.handler.xdsi.handler.";
  static File cache;
  static DicomWebStandIn cacheWeb, remoteWeb;
  static XdsRegistryStandIn remote;
  static SusiGateway gw;
  static String gwUrl;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    File remoteDir = dir.resolve("remote").toFile();
    DicomSamples.write(remoteDir);
    cache = dir.resolve("cache").toFile();
    cache.mkdirs();
    Files.copy(new File(remoteDir, "img1.dcm").toPath(), new File(cache, "img1.dcm").toPath());
    cacheWeb = new DicomWebStandIn(0, cache);
    String c = "http://127.0.0.1:" + cacheWeb.start();
    remoteWeb = new DicomWebStandIn(0, remoteDir);
    String r = "http://127.0.0.1:" + remoteWeb.start();
    remote = new XdsRegistryStandIn(0, ImagingRetrieveTest.REPO, null, remoteDir);
    String rad69 = "http://127.0.0.1:" + remote.start() + "/rad69";
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    gwUrl = "http://127.0.0.1:" + port;
    String cacheWse = "<wse key=\"wadoWSE\" url=\"" + c + "/wado\"/><wse key=\"quidoWSE\" url=\"" + c + "/rs\"/><wse key=\"stowWSE\" url=\"" + c
        + "/rs/studies\"/><wse key=\"wadorsWSE\" url=\"" + c + "/rs\"/>";
    Path cfg = dir.resolve("susi.xml");
    Files.writeString(cfg, "<susi host=\"127.0.0.1\" port=\"" + port + "\">"
        + soap("/intercept/*", handler("XDSIInterceptStreamHandler", cacheWse + "<wse key=\"elgaWSE\" url=\"" + rad69 + "\"/>"))
        + soap("/cacheOnly", handler("XDSIInterceptStreamHandler", cacheWse + "<wse key=\"elgaWSE\" url=\"http://127.0.0.1:9/rad69\"/>"))
        + "</susi>");
    gw = new SusiGateway(cfg.toFile());
    gw.start();
  }

  static String soap(String path, String handlers) {
    return "<service key=\"" + path.replaceAll("\\W", "") + "\" path=\"" + path + "\" class=\"com.lanbelor.xds.service.XdsService\">" + handlers + "</service>";
  }

  static String handler(String cls, String children) {
    return "<handler key=\"" + cls + "\" class=\"" + H + cls + "\">" + children + "</handler>";
  }

  @AfterAll
  static void stop() throws Exception {
    gw.stop();
    cacheWeb.stop();
    remoteWeb.stop();
    remote.stop();
  }

  static Attributes dataset(byte[] dicom) throws Exception {
    assertNotNull(dicom);
    return new DicomInputStream(new ByteArrayInputStream(dicom)).readDatasetUntilPixelData();
  }

  /** F8: the instance missing in the cache comes from the remote repository and stays in the cache */
  @Test
  void retrieveLoadsWhatTheCacheLacksAndKeepsIt() throws Exception {
    StringBuilder soap = new StringBuilder();
    String rq = ImagingRetrieveTest.rad69("1.2.840.10008.1.2.1", DicomSamples.IMG1, DicomSamples.IMG2);
    Map<String, byte[]> docs = ImagingRetrieveTest.retrieveAt(gwUrl + "/intercept", rq, soap);
    assertEquals(DicomSamples.IMG1, dataset(docs.get(DicomSamples.IMG1)).getString(Tag.SOPInstanceUID), soap.toString());
    assertEquals(DicomSamples.IMG2, dataset(docs.get(DicomSamples.IMG2)).getString(Tag.SOPInstanceUID));
    assertTrue(new File(cache, DicomSamples.IMG2 + ".dcm").isFile());
    // the cached instance's patient is its study
    assertEquals(DicomSamples.STUDY, dataset(Files.readAllBytes(new File(cache, DicomSamples.IMG2 + ".dcm").toPath())).getString(Tag.PatientID));

    soap.setLength(0);
    docs = ImagingRetrieveTest.retrieveAt(gwUrl + "/cacheOnly", rq, soap);
    assertEquals(DicomSamples.IMG2, dataset(docs.get(DicomSamples.IMG2)).getString(Tag.SOPInstanceUID), soap.toString());
    assertEquals(DicomSamples.IMG1, dataset(docs.get(DicomSamples.IMG1)).getString(Tag.SOPInstanceUID));
  }
}
