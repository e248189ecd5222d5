/*
 * Queries a QIDO-RS endpoint with HTTP GET and returns the answer as a JSON array, or forwards a
 * caller's request and passes its answer on. Every call builds its own SusiHttpClientStream, so
 * connect and disconnect have nothing to do. The only state kept between calls is the status and
 * filtered headers of the last forwarded answer. Which HTTP statuses count as success comes from
 * the configured set, and an empty body in such an answer becomes an empty array.
 */
package com.lanbelor.xds.handler.xdsi.dicom;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.json.JSONArray;
import com.lanbelor.susi.core.resource.endpoint.WSEWrapped;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.susi.http.SusiHttpClientStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;

/**
 * QIDO-RS client: searches the instances of a series, or one instance, at the QIDO-RS endpoint and returns the DICOM
 * JSON array of the matches (empty where nothing matches).
 */
public class QuidoQuery implements queryI {

  private final SusiHttpTransactionInstance trans;
  private final WSE qidoWse;
  /**
   * Compared as strings against the decimal form of the status, e.g. "204".
   */
  private final Set<String> successHttpRspCodes;
  /**
   * Replaced, not cleared, by each forwardRequest; empty until the first one.
   */
  private Map<String, List<String>> httpRspHeaders = new HashMap<String, List<String>>();
  private int httpRspStatus;

  /**
   * @param successHttpRspCodes the HTTP status codes of an answer; null for 200 and 204 (no match)
   */
  public QuidoQuery(SusiHttpTransactionInstance trans, WSE qidoWse, TreeSet<String> successHttpRspCodes) {
    this.trans = trans;
    this.qidoWse = qidoWse;
    // A set passed by the caller is used as given, without the defaults added.
    this.successHttpRspCodes = successHttpRspCodes != null ? successHttpRspCodes : new TreeSet<String>(java.util.List.of("200", "204"));
  }

  /** nothing to open: every query is one HTTP request */
  @Override
  public void connect() {
  }

  @Override
  public void disconnect() {
  }

  /** where the queries go, for the log */
  public String getConnectionInfo() {
    return "QIDO-RS " + qidoWse.url();
  }

  /** the study, with the tags (besides the defaults) asked for */
  public JSONArray queryStudy(String studyUID, List<Integer> includeTags) throws SException {
    StringBuilder f = new StringBuilder();
    // Each tag is written as eight upper-case hex digits, so tag 0x00100020 gives
    // includefield=00100020. An empty list adds no field, and the endpoint's defaults apply.
    for (Integer t : includeTags)
      f.append("&includefield=").append(String.format("%08X", t));
    // Only the UID is URL-encoded; the include fields follow it, each starting with &.
    return query("/studies?StudyInstanceUID=" + URLEncoder.encode(studyUID, StandardCharsets.UTF_8) + f);
  }

  public JSONArray queryInstanceBySeriesUID(String studyUID, String serUID, boolean includeAll) throws SException {
    return queryInstanceBySeriesUID(studyUID, serUID, includeAll, null);
  }

  public JSONArray queryInstance(String studyUID, String serUID, String sopUID, boolean includeAll) throws SException {
    return queryInstance(studyUID, serUID, sopUID, includeAll, null);
  }

  /**
   * Sends the request's query to the endpoint's URL (which holds the path asked for): out null gives the answer as
   * JSON; otherwise it is copied to out, with the answer's status and headers set on the response.
   */
  public JSONArray forwardRequest(SusiHttpTransactionInstance trans, OutputStream out) throws SException {
    String url = qidoWse.url();
    // The caller's Accept header is passed on, so the endpoint may answer in another format;
    // without one, DICOM JSON is asked for.
    String accept = trans.data().httpRq() != null ? trans.data().httpRq().getHeader("Accept") : null;
    SusiHttpClientStream client = new SusiHttpClientStream(qidoWse, trans.stl(), "QIDO-RS", null,
        Collections.singletonMap("Accept", accept != null ? accept : "application/dicom+json"), false);
    // Unlike query, no path is appended: the request goes to the endpoint's own URL.
    client.connect(qidoWse, SusiHttpClientStream.HttpMethod.GET);
    InputStream in;
    // If process throws but the last status is still in the success set, the answer goes on with
    // no body, so nothing is copied or parsed.
    try {
      in = client.process(null);
    } catch (SException e) {
      in = null;
      if (!successHttpRspCodes.contains(String.valueOf(client.lastHttpRspStatus())))
        throw e;
    }
    httpRspStatus = client.lastHttpRspStatus();
    // Headers with a null key are skipped. Transfer-Encoding and Content-Length are dropped
    // because they describe the upstream framing, which does not carry over when the body is
    // copied to the response.
    httpRspHeaders = new HashMap<String, List<String>>();
    for (Map.Entry<String, List<String>> h : client.getHttpRspHeaders().entrySet())
      if (h.getKey() != null && !h.getKey().equalsIgnoreCase("Transfer-Encoding") && !h.getKey().equalsIgnoreCase("Content-Length"))
        httpRspHeaders.put(h.getKey(), h.getValue());
    // Checked here as well because a status outside the set can come back without process
    // throwing.
    if (!successHttpRspCodes.contains(String.valueOf(httpRspStatus))) {
      IOUtils.closeQuietly(in);
      throw new SException(SExceptionInfoSoap.ErrorWhileDispatchingHttpRequest, "QIDO-RS answered HTTP " + httpRspStatus, url);
    }
    try {
      if (out != null) {
        // Only the first value of each header is copied; a header with several values loses the
        // rest.
        for (Map.Entry<String, List<String>> h : httpRspHeaders.entrySet())
          trans.data().httpRsp().addHeader(h.getKey(), h.getValue().get(0));
        trans.data().httpRsp().setStatus(httpRspStatus);
        if (in != null)
          in.transferTo(out);
        // With out given, the answer has already gone to the response, and the caller gets null
        // instead of an array.
        return null;
      }
      // A null or blank body gives an empty array rather than a parse error.
      String json = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
      return json.isEmpty() ? new JSONArray() : new JSONArray(json);
    } catch (java.io.IOException | RuntimeException e) {
      throw new SException(SExceptionInfoSoap.ErrorWhileDispatchingHttpRequest, "QIDO-RS answer unreadable: " + e.getMessage(), url, e);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  /** the headers of the last forwarded answer */
  public Map<String, List<String>> getHttpRspHeaders() {
    return httpRspHeaders;
  }

  public int getHttpRspStatus() {
    return httpRspStatus;
  }

  /**
   * The instances of the series. includeAll asks for all attributes (includefield=all); aet is the AE title of a
   * DIMSE query, which QIDO-RS does not need.
   */
  public JSONArray queryInstanceBySeriesUID(String studyUID, String serUID, boolean includeAll, String aet) throws SException {
    // The study and series UIDs go into the path unencoded, unlike the SOP UID in queryInstance.
    return query("/studies/" + studyUID + "/series/" + serUID + "/instances" + (includeAll ? "?includefield=all" : ""));
  }

  /** the instance (an array of at most one) */
  public JSONArray queryInstance(String studyUID, String serUID, String sopUID, boolean includeAll, String aet) throws SException {
    return query("/studies/" + studyUID + "/series/" + serUID + "/instances?SOPInstanceUID=" + URLEncoder.encode(sopUID, StandardCharsets.UTF_8)
        + (includeAll ? "&includefield=all" : ""));
  }

  private JSONArray query(String path) throws SException {
    // Unlike forwardRequest, the query path is appended to the endpoint's URL, and the client
    // connects to that full URL.
    String url = qidoWse.url() + path;
    SusiHttpClientStream client = new SusiHttpClientStream(qidoWse, trans.stl(), "QIDO-RS", null,
        Collections.singletonMap("Accept", "application/dicom+json"), false);
    client.connect(new WSEWrapped(qidoWse, url), SusiHttpClientStream.HttpMethod.GET);
    try (InputStream in = client.process(null)) {
      // A status outside the set throws before the body is read; try-with-resources closes the
      // stream in every case.
      if (!successHttpRspCodes.contains(String.valueOf(client.lastHttpRspStatus())))
        throw new SException(SExceptionInfoSoap.ErrorWhileDispatchingHttpRequest, "QIDO-RS answered HTTP " + client.lastHttpRspStatus(), url);
      String json = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
      return json.isEmpty() ? new JSONArray() : new JSONArray(json);
    } catch (java.io.IOException | RuntimeException e) {
      throw new SException(SExceptionInfoSoap.ErrorWhileDispatchingHttpRequest, "QIDO-RS answer unreadable: " + e.getMessage(), url, e);
    }
  }
}
