/*
 * Sends one instance by STOW-RS. store wraps the stream as the single part of a multipart/related
 * body, streams it to the endpoint's URL and throws unless the answer is 2xx.
 */
package com.lanbelor.xds.handler.xdsi.impl;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.translog.log.msg.STL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Stores an instance in the cache by STOW-RS: one multipart/related request of one part to the endpoint's URL. */
public class StoreInstanceStow implements storeI {

  private final WSE stowWSE;

  public StoreInstanceStow(WSE stowWSE) {
    this.stowWSE = stowWSE;
  }

  @Override
  public void store(InputStream in, String boundary, String contentType, ReportInfo info, STL stl) throws Exception {
    // The caller's boundary is kept; without one, a random boundary is made.
    String b = boundary != null ? boundary : "STOW_" + UUID.randomUUID();
    HttpURLConnection con = (HttpURLConnection) new URL(stowWSE.url()).openConnection();
    try {
      con.setRequestMethod("POST");
      con.setDoOutput(true);
      // Chunked streaming sends the body as it is written, without buffering the whole instance or
      // needing its length first.
      con.setChunkedStreamingMode(16384);
      con.setRequestProperty("Content-Type", "multipart/related; type=\"" + contentType + "\"; boundary=" + b);
      con.setRequestProperty("Accept", "application/dicom+json");
      try (OutputStream out = con.getOutputStream()) {
        // The body is the delimiter line, the part header, a blank line, the data, then the close
        // delimiter.
        out.write(("--" + b + "\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        in.transferTo(out);
        out.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.US_ASCII));
      }
      int status = con.getResponseCode();
      // Integer division picks the status class: 200 and 202 give 2 and pass, while 409 gives 4
      // and throws.
      if (status / 100 != 2)
        throw new IOException("STOW-RS of " + info.sopInstUID + " to " + stowWSE.url() + ": HTTP " + status + " " + con.getResponseMessage());
      stl.info("stored " + info.sopInstUID + " in the cache (" + stowWSE.url() + ")");
    } finally {
      con.disconnect();
    }
  }
}
