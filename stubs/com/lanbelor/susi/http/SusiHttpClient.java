/* Stand-in for the host framework's buffered HTTP client (com.lanbelor.susi); written from the callers. */
package com.lanbelor.susi.http;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.json.JSONObject;
import com.lanbelor.translog.log.msg.STL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * One HTTP exchange with an endpoint: connect() opens the connection (headers may still be set), process() sends
 * the body, if any, and returns the answer's body whatever its status (the caller reads the status from the
 * connection).
 */
public class SusiHttpClient {

  public enum HttpMethod {
    GET, POST
  }

  private final WSE wse;
  private final STL stl;
  private final String purpose;
  private final SSLSocketFactory sslFactory;
  private final boolean logContent;
  private HttpURLConnection con;

  /** @param sslFactory for https endpoints; null: the default */
  public SusiHttpClient(WSE wse, STL stl, String purpose, SSLSocketFactory sslFactory, boolean logContent) {
    this.wse = wse;
    this.stl = stl;
    this.purpose = purpose;
    this.sslFactory = sslFactory;
    this.logContent = logContent;
  }

  public HttpURLConnection connect(HttpMethod method) throws SException {
    return connect(wse, method);
  }

  public HttpURLConnection connect(WSE endpoint, HttpMethod method) throws SException {
    try {
      con = (HttpURLConnection) new URL(endpoint.url()).openConnection();
      if (sslFactory != null && con instanceof HttpsURLConnection)
        ((HttpsURLConnection) con).setSSLSocketFactory(sslFactory);
      con.setRequestMethod(method.name());
      con.setConnectTimeout(10000);
      con.setReadTimeout(60000);
      con.setDoOutput(method == HttpMethod.POST);
      stl.debug(purpose + ": " + method + " " + endpoint.url());
      return con;
    } catch (IOException e) {
      throw new SException(SExceptionInfoSoap.ErrorWhileDispatchingHttpRequest, purpose + ": " + e.getMessage(), String.valueOf(endpoint.url()), e);
    }
  }

  public byte[] process(byte[] body) throws SException {
    try {
      if (body != null)
        try (OutputStream os = con.getOutputStream()) {
          os.write(body);
        }
      int code = con.getResponseCode();
      InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
      byte[] rsp = in != null ? in.readAllBytes() : new byte[0];
      stl.debug(purpose + ": HTTP " + code + ", " + rsp.length + " bytes");
      if (logContent)
        stl.trace(new String(rsp, StandardCharsets.UTF_8));
      return rsp;
    } catch (IOException e) {
      throw new SException(SExceptionInfoSoap.ErrorWhileDispatchingHttpRequest, purpose + ": " + e.getMessage(), String.valueOf(con.getURL()), e);
    }
  }

  /** The answer's body as a JSON object (a GET, nothing sent). */
  public JSONObject processJson() throws SException {
    return new JSONObject(new String(process(null), StandardCharsets.UTF_8));
  }
}
