package com.lanbelor.xds.handler.xdsi.dicom;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.json.JSONArray;
import com.lanbelor.susi.core.resource.endpoint.WSEWrapped;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.susi.http.SusiHttpClientStream;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * QIDO-RS client: searches the instances of a series, or one instance, at the QIDO-RS endpoint and returns the DICOM
 * JSON array of the matches (empty where nothing matches).
 */
public class QuidoQuery {

  private final SusiHttpTransactionInstance trans;
  private final WSE qidoWse;
  private final Set<String> successHttpRspCodes;

  /**
   * @param successHttpRspCodes the HTTP status codes of an answer; null for 200 and 204 (no match)
   */
  public QuidoQuery(SusiHttpTransactionInstance trans, WSE qidoWse, TreeSet<String> successHttpRspCodes) {
    this.trans = trans;
    this.qidoWse = qidoWse;
    this.successHttpRspCodes = successHttpRspCodes != null ? successHttpRspCodes : new TreeSet<String>(java.util.List.of("200", "204"));
  }

  /**
   * The instances of the series. includeAll asks for all attributes (includefield=all); aet is the AE title of a
   * DIMSE query, which QIDO-RS does not need.
   */
  public JSONArray queryInstanceBySeriesUID(String studyUID, String serUID, boolean includeAll, String aet) throws SException {
    return query("/studies/" + studyUID + "/series/" + serUID + "/instances" + (includeAll ? "?includefield=all" : ""));
  }

  /** the instance (an array of at most one) */
  public JSONArray queryInstance(String studyUID, String serUID, String sopUID, boolean includeAll, String aet) throws SException {
    return query("/studies/" + studyUID + "/series/" + serUID + "/instances?SOPInstanceUID=" + URLEncoder.encode(sopUID, StandardCharsets.UTF_8)
        + (includeAll ? "&includefield=all" : ""));
  }

  private JSONArray query(String path) throws SException {
    String url = qidoWse.url() + path;
    SusiHttpClientStream client = new SusiHttpClientStream(qidoWse, trans.stl(), "QIDO-RS", null,
        Collections.singletonMap("Accept", "application/dicom+json"), false);
    client.connect(new WSEWrapped(qidoWse, url), SusiHttpClientStream.HttpMethod.GET);
    try (InputStream in = client.process(null)) {
      if (!successHttpRspCodes.contains(String.valueOf(client.lastHttpRspStatus())))
        throw new SException(SExceptionInfoSoap.ErrorWhileDispatchingHttpRequest, "QIDO-RS answered HTTP " + client.lastHttpRspStatus(), url);
      String json = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
      return json.isEmpty() ? new JSONArray() : new JSONArray(json);
    } catch (java.io.IOException | RuntimeException e) {
      throw new SException(SExceptionInfoSoap.ErrorWhileDispatchingHttpRequest, "QIDO-RS answer unreadable: " + e.getMessage(), url, e);
    }
  }
}
