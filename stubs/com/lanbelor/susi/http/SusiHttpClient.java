/* Stand-in for the host framework's buffered HTTP client (com.lanbelor.susi): one request to an endpoint, the
 * answer in memory or in a file; an answer other than 2xx is an error. */
package com.lanbelor.susi.http;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.json.JSONObject;
import com.lanbelor.translog.log.msg.STL;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class SusiHttpClient {

  public enum HttpMethod {
    GET, POST
  }

  private final SusiHttpClientStream client;
  private final WSE wse;

  public SusiHttpClient(WSE wse, STL stl, String purpose, SSLContext sslContext, boolean logContent) {
    this.wse = wse;
    client = new SusiHttpClientStream(wse, stl, purpose, sslContext, logContent);
  }

  public SusiHttpClient(WSE wse, STL stl, String purpose, SSLContext sslContext, Map<String, String> headers, boolean logContent) {
    this.wse = wse;
    client = new SusiHttpClientStream(wse, stl, purpose, sslContext, headers, logContent);
  }

  /** opens the connection to the client's own endpoint */
  public HttpURLConnection connect(HttpMethod method) throws SException {
    return connect(wse, method);
  }

  public HttpURLConnection connect(WSE wse, HttpMethod method) throws SException {
    return client.connect(wse, SusiHttpClientStream.HttpMethod.valueOf(method.name()));
  }

  public byte[] process(byte[] body) throws SException {
    try (InputStream in = client.process(body)) {
      return in.readAllBytes();
    } catch (IOException e) {
      throw new SException(SExceptionInfoSoap.ErrorWhileDispatchingHttpRequest, e.getMessage(), "SusiHttpClient", e);
    }
  }

  /** the answer's body as a JSON object (nothing sent) */
  public JSONObject processJson() throws SException {
    return new JSONObject(new String(process(null), StandardCharsets.UTF_8));
  }

  /** the answer's body into the file */
  public File processToFile(byte[] body, File target) throws SException {
    try (InputStream in = client.process(body)) {
      Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return target;
    } catch (IOException e) {
      throw new SException(SExceptionInfoSoap.ErrorWhileDispatchingHttpRequest, e.getMessage(), "SusiHttpClient", e);
    }
  }

  public Map<String, List<String>> getHttpRspHeaders() {
    return client.getHttpRspHeaders();
  }

  public String responseHeader(String name) {
    return client.responseHeader(name);
  }
}
