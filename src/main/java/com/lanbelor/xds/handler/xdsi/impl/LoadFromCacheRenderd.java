/*
 * Fetches a JPEG rendering of an instance, or of one frame, from the cache's WADO-RS endpoint.
 * getResult opens the connection and keeps it, so getMimeType must be called after it to report
 * the answer's content type.
 */
package com.lanbelor.xds.handler.xdsi.impl;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** An instance (or one frame) from the cache rendered as JPEG by WADO-RS, scaled to rows and columns where given. */
public class LoadFromCacheRenderd {

  private final WSE wadorsWSE;
  private HttpURLConnection con;

  public LoadFromCacheRenderd(WSE wadorsWSE) {
    this.wadorsWSE = wadorsWSE;
  }

  public InputStream getResult(String styUID, String seqUID, String sopUID, String rows, String columns, String frameNr, XdsTransactionInstance trans)
      throws IOException {
    // A viewport is added only when both rows and columns are given, columns first, so rows 512
    // and columns 256 give ?viewport=256,512. The UIDs go into the path unencoded.
    String url = wadorsWSE.url() + "/studies/" + styUID + "/series/" + seqUID + "/instances/" + sopUID + (frameNr != null ? "/frames/" + frameNr : "")
        + "/rendered" + (rows != null && columns != null ? "?viewport=" + columns + "," + rows : "");
    trans.stl().debug("WADO-RS rendered " + url);
    con = (HttpURLConnection) new URL(url).openConnection();
    con.setRequestProperty("Accept", "image/jpeg");
    // Any status other than 200 throws; the connection field still refers to that failed
    // connection.
    if (con.getResponseCode() != 200)
      throw new IOException("rendered " + sopUID + " from the cache: HTTP " + con.getResponseCode() + " " + con.getResponseMessage());
    return con.getInputStream();
  }

  public String getMimeType(STL stl) {
    // Before getResult, or when the answer has no content type, JPEG is assumed.
    return con != null && con.getContentType() != null ? con.getContentType() : "image/jpeg";
  }
}
