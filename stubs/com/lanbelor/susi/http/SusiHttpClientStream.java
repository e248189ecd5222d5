/* Stand-in for the host framework's streaming HTTP client (com.lanbelor.susi): one request to an endpoint, the
 * answer as a stream; an answer other than 2xx is an error, its status kept. */
package com.lanbelor.susi.http;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.translog.log.msg.STL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class SusiHttpClientStream {

  public enum HttpMethod {
    GET, POST
  }

  private final STL stl;
  private final String purpose;
  private final SSLContext sslContext;
  private final Map<String, String> headers;
  private final boolean logContent;
  private HttpURLConnection con;
  private int status;
  private String message;

  public SusiHttpClientStream(WSE wse, STL stl, String purpose, SSLContext sslContext, boolean logContent) {
    this(wse, stl, purpose, sslContext, null, logContent);
  }

  public SusiHttpClientStream(WSE wse, STL stl, String purpose, SSLContext sslContext, Map<String, String> headers, boolean logContent) {
    this.stl = stl;
    this.purpose = purpose;
    this.sslContext = sslContext;
    this.headers = headers;
    this.logContent = logContent;
  }

  /** opens the connection to the endpoint's URL with the method and the request headers */
  public HttpURLConnection connect(WSE wse, HttpMethod method) throws SException {
    try {
      con = (HttpURLConnection) new URL(wse.url()).openConnection();
      if (sslContext != null && con instanceof HttpsURLConnection)
        ((HttpsURLConnection) con).setSSLSocketFactory(sslContext.getSocketFactory());
      con.setRequestMethod(method.name());
      con.setDoOutput(method == HttpMethod.POST);
      if (headers != null)
        for (Map.Entry<String, String> h : headers.entrySet())
          if (!h.getKey().equalsIgnoreCase("Content-Length"))
            con.setRequestProperty(h.getKey(), h.getValue());
      stl.debug(purpose + ": " + method + " " + wse.url());
      return con;
    } catch (IOException e) {
      throw new SException(SExceptionInfoSoap.ErrorWhileDispatchingHttpRequest, purpose + ": " + e.getMessage(), wse.url(), e);
    }
  }

  /** as connect(wse, method), with further request headers (null: none) */
  public HttpURLConnection connect(WSE wse, HttpMethod method, Map<String, String> moreHeaders) throws SException {
    HttpURLConnection c = connect(wse, method);
    if (moreHeaders != null)
      for (Map.Entry<String, String> h : moreHeaders.entrySet())
        c.setRequestProperty(h.getKey(), h.getValue());
    return c;
  }

  /** sends the body (null: none) and gives the answer's body; an answer other than 2xx throws */
  public InputStream process(byte[] body) throws SException {
    try {
      if (body != null)
        try (OutputStream out = con.getOutputStream()) {
          out.write(body);
        }
      status = con.getResponseCode();
      message = con.getResponseMessage();
      stl.debug(purpose + ": HTTP " + status + " " + message + (logContent ? " " + con.getHeaderFields() : ""));
      if (status / 100 != 2) {
        InputStream err = con.getErrorStream();
        String text = err == null ? "" : new String(err.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        throw new SException(SExceptionInfoSoap.ErrorWhileDispatchingHttpRequest,
            purpose + ": HTTP " + status + " " + message + (text.isEmpty() ? "" : ": " + text), con.getURL().toString());
      }
      return con.getInputStream();
    } catch (IOException e) {
      throw new SException(SExceptionInfoSoap.ErrorWhileDispatchingHttpRequest, purpose + ": " + e.getMessage(), con.getURL().toString(), e);
    }
  }

  public int lastHttpRspStatus() {
    return status;
  }

  public String lastHttpRspMessage() {
    return message;
  }

  public Map<String, List<String>> getHttpRspHeaders() {
    return con.getHeaderFields();
  }

  public String responseHeader(String name) {
    return con.getHeaderField(name);
  }
}
