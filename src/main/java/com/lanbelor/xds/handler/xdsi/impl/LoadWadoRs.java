/*
 * Passes WADO-RS GETs through. getResult or getNativResult opens a connection with the caller's
 * headers, minus hop and credential ones. The status, filtered headers, body stream and multipart
 * boundary are then read from that same connection. Each object keeps only its last connection, so
 * it serves one request at a time, and close shuts the body and disconnects.
 */
package com.lanbelor.xds.handler.xdsi.impl;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.translog.log.msg.STL;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.ContentType;

/**
 * A WADO-RS request to the endpoint (the remote repository or the cache): the answer's status, headers and body
 * (also of an error answer) are passed on as they come.
 */
public class LoadWadoRs {

  /** request headers not handed on */
  private static final List<String> HOP = List.of("host", "content-length", "connection", "authorization", "accept-encoding", "orderid");

  private final WSE wse;
  private HttpURLConnection con;
  private InputStream in;
  private int status;

  public LoadWadoRs(WSE wse) {
    this.wse = wse;
  }

  /** GET of the path (relative to the endpoint's URL) with the caller's headers; a given assertion as bearer token */
  public InputStream getResult(String requestUrlPart, Map<String, String> httpRqHeaders, String base64Assertion, SusiHttpTransactionInstance trans)
      throws IOException {
    String base = wse.url();
    // A slash is put in only when the base does not end with one and the part starts with neither
    // / nor ?. So base .../wado with part studies/1 gives .../wado/studies/1, while a part ?x is
    // appended directly.
    String url = base.endsWith("/") || requestUrlPart.startsWith("/") || requestUrlPart.startsWith("?") ? base + requestUrlPart : base + "/" + requestUrlPart;
    return open(url, httpRqHeaders, base64Assertion, trans);
  }

  /** the instance as it is stored (multipart/related; type="application/dicom") */
  public InputStream getNativResult(String styUID, String serUID, String sopUID, String base64Assertion, SusiHttpTransactionInstance trans)
      throws IOException {
    Map<String, String> h = new LinkedHashMap<String, String>();
    h.put("Accept", "multipart/related; type=\"application/dicom\"");
    // The path is relative, so getResult adds the slash when the base lacks one.
    return getResult("studies/" + styUID + "/series/" + serUID + "/instances/" + sopUID, h, base64Assertion, trans);
  }

  private InputStream open(String url, Map<String, String> headers, String base64Assertion, SusiHttpTransactionInstance trans) throws IOException {
    trans.stl().info("WADO-RS GET " + url);
    con = (HttpURLConnection) new URL(url).openConnection();
    if (headers != null)
      for (Map.Entry<String, String> e : headers.entrySet())
        if (!HOP.contains(e.getKey().toLowerCase()))
          con.setRequestProperty(e.getKey(), e.getValue());
    if (base64Assertion != null && !base64Assertion.trim().isEmpty())
      con.setRequestProperty("Authorization", "Bearer " + base64Assertion.trim());
    // Error answers keep their body: at 400 and above the error stream is used, and a missing
    // stream becomes an empty one, so callers never get null.
    status = con.getResponseCode();
    in = status >= 400 ? con.getErrorStream() : con.getInputStream();
    if (in == null)
      in = InputStream.nullInputStream();
    trans.stl().info("WADO-RS answer HTTP " + status + " " + con.getContentType());
    return in;
  }

  /** the answer's headers, without the status line and those of the transfer (length, chunking, connection) */
  public Map<String, List<String>> getHttpRspHeaders() {
    // A new map on each call, in the connection's order; names are compared lower-cased, and Date
    // and Server are dropped along with the transfer headers.
    Map<String, List<String>> m = new LinkedHashMap<String, List<String>>();
    if (con != null)
      for (Map.Entry<String, List<String>> e : con.getHeaderFields().entrySet())
        if (e.getKey() != null && !List.of("content-length", "transfer-encoding", "connection", "date", "server").contains(e.getKey().toLowerCase()))
          m.put(e.getKey(), e.getValue());
    return m;
  }

  public int getRspStatus() {
    return status;
  }

  /** the boundary of a multipart answer, or null */
  public String getStreamingBoundary() {
    try {
      // A content type that does not parse, or has no boundary parameter, gives null rather than
      // an exception.
      return con == null || con.getContentType() == null ? null : new ContentType(con.getContentType()).getParameter("boundary");
    } catch (Exception e) {
      return null;
    }
  }

  public void close(STL stl) {
    try {
      if (in != null)
        in.close();
    } catch (IOException e) {
      stl.warn(e);
    }
    // The connection is disconnected after the stream is closed; close may run before getResult,
    // since both fields are checked for null.
    if (con != null)
      con.disconnect();
  }
}
