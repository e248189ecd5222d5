/*
 * Fetches a DICOM instance from the cache with a WADO-URI GET built from the endpoint's URL and
 * the UIDs. The connection is kept, so getMimeType can report the answer's type afterwards.
 */
package com.lanbelor.xds.handler.xdsi.impl;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** An instance from the cache by WADO-URI, as DICOM in the first of the transfer syntaxes asked for. */
public class LoadFromCacheWado {

  private final WSE wadoWSE;
  private HttpURLConnection con;

  public LoadFromCacheWado(WSE wadoWSE) {
    this.wadoWSE = wadoWSE;
  }

  /** the instance; a structured report to be rendered (srRendered) comes as it is stored */
  public InputStream getResult(String styUID, String seqUID, String sopUID, List<String> tsList, String sopClass, XdsTransactionInstance trans,
      boolean srRendered) throws IOException {
    // Only the first syntax of the list is asked for. A structured report to be rendered, or a
    // null or empty list, sends no transferSyntax parameter.
    String ts = !srRendered && tsList != null && !tsList.isEmpty() ? tsList.get(0) : null;
    // The parameters start with & when the endpoint's URL already holds a query, otherwise with ?;
    // every UID is URL-encoded.
    String url = wadoWSE.url() + (wadoWSE.url().contains("?") ? "&" : "?") + "requestType=WADO&studyUID=" + enc(styUID) + "&seriesUID=" + enc(seqUID)
        + "&objectUID=" + enc(sopUID) + "&contentType=application%2Fdicom" + (ts != null ? "&transferSyntax=" + enc(ts) : "");
    trans.stl().debug("WADO " + url + " (class " + sopClass + ")");
    con = (HttpURLConnection) new URL(url).openConnection();
    // Any status other than 200 throws an IOException carrying the status and message.
    if (con.getResponseCode() != 200)
      throw new IOException("WADO of " + sopUID + " from the cache: HTTP " + con.getResponseCode() + " " + con.getResponseMessage());
    return con.getInputStream();
  }

  private static String enc(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  /** the content type of the answer */
  public String getMimeType(STL stl) {
    return con != null && con.getContentType() != null ? con.getContentType() : "application/dicom";
  }
}
