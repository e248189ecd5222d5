/*
 * Proxies DICOMweb WADO-RS requests. execute strips the configured apiPath from the request URL,
 * pulls the study, series and instance UIDs out of the path, and asks a ComputeDiff what the local
 * cache already holds; the ComputeDiff is backed by a QIDO service or a C-FIND endpoint. If
 * nothing is cached, the remote answer from elgaWadoRsWSE is streamed through. For a single
 * instance requested as DICOM, the instance is instead fetched natively, checked, optionally
 * rewritten and stored through C-STORE or STOW, while its bytes are teed to the client or the
 * client is served from the cache afterwards. Anything cached is answered via wadorsWSE, metadata
 * JSON gets its retrieve URLs rebased onto wadorsUrl, and classLoaded must run before execute
 * because it fills every configuration field.
 */
package com.lanbelor.xds.handler.xdsi.handler;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.json.JSONArray;
import com.lanbelor.json.JSONException;
import com.lanbelor.json.JSONObject;
import com.lanbelor.susi.core.resource.dcm.DcmEndpointImpl;
import com.lanbelor.susi.core.resource.endpoint.WSEWrapped;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.susi.soap.MyMimeBodyPartInputStream;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLResponseSize;
import com.lanbelor.xds.handler.xdsi.impl.ComputeDiff;
import com.lanbelor.xds.handler.xdsi.impl.DicomInstanceManibulator;
import com.lanbelor.xds.handler.xdsi.impl.LoadWadoRs;
import com.lanbelor.xds.handler.xdsi.impl.PatientIdentification;
import com.lanbelor.xds.handler.xdsi.impl.ReportInfo;
import com.lanbelor.xds.handler.xdsi.impl.StatusInfo;
import com.lanbelor.xds.handler.xdsi.impl.StoreInstanceDicom;
import com.lanbelor.xds.handler.xdsi.impl.StoreInstanceStow;
import com.lanbelor.xds.handler.xdsi.impl.SystemInfo;
import com.lanbelor.xds.handler.xdsi.impl.storeI;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.mail.Header;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.servlet.http.HttpServletRequest;

import org.dcm4che3.util.StreamUtils;

/**
 * Instance fields are written only in classLoaded and afterwards only read by execute and its
 * helpers; everything that belongs to one request lives in locals, loaders and the transaction.
 */
public class WadoRsGatewayHandler
    extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance> {
  /**
   * Store target, used only when no cstoreSCP endpoint is configured.
   */
  private WSE stowWSE;
  private WSE elgaWadoRsWSE;
  /**
   * Query target for ComputeDiff; when null, cfindDcme is used instead.
   */
  private WSE quidoWSE;
  /**
   * Serves every answer that comes from the cache, including the follow-up read after a store that
   * did not copy the instance to the client.
   */
  private WSE wadorsWSE;
  private boolean dumpResponse = false;
  /**
   * Directory for the response trace files; read only when dumpResponse is true, and it must
   * already exist.
   */
  private String dumpResponseDir = null;
  private boolean checkPatientID = false;
  private boolean changePatientID = false;
  /**
   * Marker searched in the request URL; everything after it and one following character is what
   * gets forwarded.
   */
  private String apiPath = "";
  /**
   * Prefix that replaces scheme, host and port of retrieve URLs in metadata responses.
   */
  private String wadorsUrl = null;
  private boolean loadEverythingFromElga = false;
  /**
   * C-STORE target; when set it takes precedence over stowWSE.
   */
  private DcmEndpointImpl storeDcme = null;
  private DcmEndpointImpl cfindDcme = null;
  /**
   * When true, the requested UIDs are written into the fetched instance before its UIDs are read
   * back and compared with the request.
   */
  private boolean changeUIDS = true;

  @Override
  public void classLoaded() throws CodeSystemException {
    super.classLoaded();
    this.stowWSE = (WSE) _getCfgValue("stowWSE");
    this.elgaWadoRsWSE = (WSE) _getCfgValue("elgaWadoRsWSE");
    this.quidoWSE = (WSE) _getCfgValue("quidoWSE");
    // Load CfgValues
    if (this.elgaWadoRsWSE == null) {
      // Only elgaWadoRsWSE is required on its own; the other services are checked in pairs below.
      throw new CodeSystemException("WSE CfgEntry for key [elgaWadoRsWSE] doesn't exist.");
    }
    this.wadorsWSE = (WSE) _getCfgValue("wadorsWSE");

    this.checkPatientID = handler().getAttrValBool("checkPatientID", false);
    this.changePatientID = handler().getAttrValBool("changePatientID", false);
    this.wadorsUrl = handler().getAttrVal("wadorsUrl", "http://localhost:8080/SpiritImage/wadors");
    this.dumpResponse = handler().getAttrValBool("dumpResponse", false);
    // The dump directory is not created here, so a missing one stops loading instead of failing
    // each request later.
    if (this.dumpResponse) {
      this.dumpResponseDir = handler().getAttrValNotNull("dumpResponseDir");
      File tmpF = new File(this.dumpResponseDir);
      if (!tmpF.exists()) {
        throw new CodeSystemException("dumpElgaSoapDir [" + this.dumpResponseDir + "] doesn't exist.");
      }
    }

    this.storeDcme = (DcmEndpointImpl) _getCfgValue("cstoreSCP");
    this.cfindDcme = (DcmEndpointImpl) _getCfgValue("cfindSCP");
    // A request may need one store target and one query target, so at least one of each pair must
    // be present.
    if (this.stowWSE == null && this.storeDcme == null) {
      throw new CodeSystemException(
          "There must be ether a <WSE key='stowWSE' or  a <DcmEndpoint key='ctoreSCP' configured.");
    }
    if (this.quidoWSE == null && this.cfindDcme == null) {
      throw new CodeSystemException(
          "There must be ether a <WSE key='quidoWSE' or  a <DcmEndpoint key='cfindSCP' configured.");
    }

    this.loadEverythingFromElga = handler().getAttrValBool("loadEverythingFromElga", false);
    // apiPath has no default; _convertRequestedUrl fails any request whose URL does not contain
    // it.
    this.apiPath = handler().getAttrValNotNull("apiPath");

    this.changeUIDS = handler().getAttrValBool("changeUIDS", true);
  }

  /**
   * Returns null both for a missing key and for an inactive code item, so the null checks in
   * classLoaded treat an inactive entry as not configured. Callers cast the returned item to WSE
   * or DcmEndpointImpl.
   */
  protected Object _getCfgValue(String key)
      throws CodeSystemException {
    boolean ciExists = handler().ciExists(key);
    if (!ciExists) {
      return null;
    }
    CodeItem o = handler().getCI(key);
    if (!o.isActive()) {
      return null;
    }
    return o;
  }

  /**
   * Returns the path segment after the first occurrence of pattern, up to the next '/' or the end
   * of source, or null when pattern is absent. For
   * ".../studies/1.2/series/3.4/instances/5.6/frames/1" and "/instances/", the remainder is
   * "5.6/frames/1" and the result is "5.6".
   */
  private String _getUID(String source, String pattern, STL stl) {
    stl.info("_getUID: pattern [" + pattern + "] source [" + source + "] ");
    int index = source.indexOf(pattern);
    if (index == -1) {

      stl.info("_getUID: pattern not found.");
      return null;
    }
    index += pattern.length();
    String dest = source.substring(index);
    System.out.println("dest:" + dest);

    index = dest.indexOf("/");
    if (index != -1) {
      dest = dest.substring(0, index);
    } else {
      // With no further slash the whole remainder is the UID, e.g. "5.6" for a URL ending in
      // "/instances/5.6".
      dest = dest.substring(0);
    }
    stl.info("_getUID: UID [" + dest + "] pattern [" + pattern + "] source [" + source + "] ");
    return dest;
  }

  /**
   * Parses each comma-separated entry of a sample Accept value with ContentType and prints the
   * result.
   */
  public static void main(String[] args) {

    try {
      String c =
          "application/dicom; type='test1'; h='t1'";

      c =
          "text/html,application/xhtml+xml,application/xml;q=\"0.9\",image/webp,*/*;q=\"0.8\"";

      String[] sp = c.split(",");
      for (String string : sp) {
        ContentType cct = new ContentType(string);
        System.out.println("cct:" + cct);
      }

      System.out.println("c:" + c);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Case-insensitive substring tests. A true result keeps execute from storing to the cache,
   * because these requests ask for rendered images, metadata or frames rather than whole
   * instances.
   */
  private boolean _isSpecialRequest(String reqUrl, STL stl) {
    stl.info("check if is '/rendered' or '/metadata' or '/frames'");
    boolean stat = reqUrl.toLowerCase().indexOf("/rendered") != -1;
    if (stat) {
      stl.info("it's a '/rendered' request.");
      return true;
    }
    stat = reqUrl.toLowerCase().indexOf("/metadata") != -1;
    if (stat) {
      stl.info("it's a '/metadata' request.");
      return true;
    }
    stat = reqUrl.toLowerCase().indexOf("/frames") != -1;
    if (stat) {
      stl.info("it's a '/frames' request.");
      return true;
    }
    return false;
  }

  /**
   * True when any Accept value, split at commas, parses as multipart/related whose type parameter,
   * lowercased, equals one of allowedTypes, so allowedTypes must be given in lowercase. For
   * "multipart/related; type=\"application/dicom\"" the primary type is multipart, the subtype
   * related and the type application/dicom, so the result is true. The transfer-syntax parameter
   * is only logged.
   */
  private boolean _checkAcceptHeaderForDicom(HttpServletRequest req, String[] allowedTypes,
      STL stl) {
    try {
      Enumeration<String> headers = req.getHeaders("Accept");
      while (headers != null && headers.hasMoreElements()) {
        String h = headers.nextElement();
        stl.info("Accept.headers [" + h + "]");
        if (h == null || h.length() == 0) {
          continue;
        }
        String[] sp = h.split(",");
        for (String string : sp) {
          ContentType cct = new ContentType(string);
          String PrimaryType = cct.getPrimaryType();
          String SubType = cct.getSubType();
          String type = cct.getParameter("type");
          String transfersyntax = cct.getParameter("transfer-syntax");
          stl.info("PrimaryType [" + PrimaryType + "] SubType [" + SubType + "] type [" + type
              + "] transfer-syntax [" + transfersyntax + "]");
          // Entries without a type parameter, such as a plain application/dicom, never match.
          if (PrimaryType != null && SubType != null && type != null) {
            if ("multipart".equals(PrimaryType.toLowerCase())
                && "related".equals(SubType.toLowerCase())) {
              for (String allowedType : allowedTypes) {
                if (allowedType.equals(type.toLowerCase())) {

                  stl.info("It's an dicom request. [" + string + "] -> return true.");
                  return true;
                }
              }
            }
          }

        }
      }

      stl.info(
          "No Accept.header equal to [multipart/related; type=application/dicom] or [multipart/related;type=\"application/dicom\"]"
              + "-> return false.");
      return false;
    } catch (Exception e) {
      // A ContentType parse failure on any entry ends the whole check with false, even if a later
      // entry would have matched.
      stl.warn(e);
      e.printStackTrace();
      stl.info("Can't check Accept-Headers -> return false.");
      return false;
    }
  }

  /**
   * Returns what follows the first occurrence of apiPath, minus one more character, the separator.
   * With apiPath "/gw" and a URL ending in "/gw/rs/studies/1", the result is "rs/studies/1".
   * Throws when apiPath is absent, which execute turns into a 524 answer.
   */
  private String _convertRequestedUrl(String reqUrl, STL stl)
      throws Exception {
    stl.info("_convertRequestedUrl: reqUrl [" + reqUrl + "], remove apiPath [" + this.apiPath
        + "]");
    int index = reqUrl.indexOf(this.apiPath);
    if (index == -1) {
      throw new Exception("Can't find '" + this.apiPath + "' as part of the reqUrl.");
    }
    index += this.apiPath.length();

    String newRequestUrlPart = reqUrl.substring(index + 1);
    stl.info("_convertRequestedUrl: newRequestUrlPart [" + newRequestUrlPart + "]");
    return newRequestUrlPart;
  }

  /**
   * Answers a WADO-RS request either from the dicom cache or from ELGA; native DICOM instances
   * loaded from ELGA are stored to the cache and optionally streamed to the client at once.
   */
  @Override
  public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans)
      throws SException {
    new SystemInfo().memInfo();
    TraceOutputStream responseOutput = null;
    try {
      // When dumping, TraceOutputStream also writes every client byte to a new file named by a
      // random UUID in dumpResponseDir; otherwise fout stays null and only the client is written.
      FileOutputStream fout = null;

      if (this.dumpResponse) {
        String fname = UUID.randomUUID().toString() + ".rsp.http";
        if (fname.indexOf(":") != -1) {
          fname = fname.replace(":", "_");
        }
        String tracefname = this.dumpResponseDir + File.separatorChar + fname;
        trans.stl().info("write Client-Response to Trace-File [" + tracefname + "]");
        fout = new FileOutputStream(new File(tracefname));
      } else {
        fout = null;
      }

      String reqUrl = trans.data().httpRqContent().getRequestURL();

      // Storing to the cache needs an Accept entry of multipart/related with type
      // application/dicom or application/octet-stream, no rendered, metadata or frames part, and
      // an instance UID in the URL.
      boolean storeToDicomCache = false;
      if (_checkAcceptHeaderForDicom(trans.data().httpRq(),
          new String[]{"application/dicom", "application/octet-stream"}, trans.stl())) {
        storeToDicomCache = true;
      }
      if (_isSpecialRequest(reqUrl, trans.stl())) {
        storeToDicomCache = false;
      }
      // Only type application/dicom lets the fetched instance be copied to the client while it is
      // stored; with octet-stream alone, the client is served from the cache afterwards.
      boolean storeAndSendToClient = false;
      if (storeToDicomCache && _checkAcceptHeaderForDicom(trans.data().httpRq(),
          new String[]{"application/dicom"}, trans.stl())) {
        storeAndSendToClient = true;
      }

      String newRequestUrlPart = null;
      newRequestUrlPart = _convertRequestedUrl(reqUrl, trans.stl());

      // Each UID is null when its path segment is missing.
      String styUID = _getUID(reqUrl, "/studies/", trans.stl());
      String serUID = _getUID(reqUrl, "/series/", trans.stl());
      String sopUID = _getUID(reqUrl, "/instances/", trans.stl());
      trans.stl().info("styUID [" + styUID + "]");
      trans.stl().info("serUID [" + serUID + "]");
      trans.stl().info("sopUID [" + sopUID + "]");
      // Only a single instance is loaded natively and stored; a study or series is passed through.
      if (sopUID == null) {
        storeToDicomCache = false;
      }

      ComputeDiff compDiff = null;
      // classLoaded guarantees that quidoWSE or cfindDcme is set; the QIDO service wins when both
      // are.
      if (this.quidoWSE != null) {
        compDiff = new ComputeDiff(trans, this.quidoWSE);
      } else {
        compDiff = new ComputeDiff(trans, this.cfindDcme);
      }
      // Only the size of this map is used below to pick the path; its entries are not read again
      // in this method.
      HashMap<String, ReportInfo> cacheFoundContainerH =
          compDiff.diff(this.loadEverythingFromElga, styUID, serUID, sopUID);

      Enumeration<String> headerNames = trans.data().httpRq().getHeaderNames();
      // One value per name is kept, since getHeader and getParameter return only the first of
      // repeated values. These maps are forwarded to the loaders.
      Map<String, String> headers = Collections.list(headerNames).stream()
          .collect(Collectors.toMap(h -> h, (h) -> trans.data().httpRq().getHeader(h)));

      Enumeration<String> paramNames = trans.data().httpRq().getParameterNames();
      Map<String, String> params = Collections.list(paramNames).stream()
          .collect(Collectors.toMap(h -> h, (h) -> trans.data().httpRq().getParameter(h)));

      trans.stl().info("requested params [" + params + "]");

      trans.stl().info("requested headers [" + headers + "]");
      trans.stl()
          .info("cache found  [" + (cacheFoundContainerH.size() > 0) + "] storeToDicomCache ["
              + storeToDicomCache + "] storeAndSendToClient [" + storeAndSendToClient
              + "] ");

      trans.stl().info("neRequestUrlPart [" + newRequestUrlPart + "]");

      // Stays null within this method and is passed on as is.
      String base64Assertion = null;

      String urlQueryParam = trans.data().httpRq().getQueryString();
      // The query string is reduced to "" or to a string starting with '?', so it can be appended
      // to a path directly; "size=10" becomes "?size=10".
      if (urlQueryParam == null) {
        urlQueryParam = "";
      }

      if (urlQueryParam != null && urlQueryParam.length() > 0) {
        if (!urlQueryParam.startsWith("?")) {
          urlQueryParam = "?" + urlQueryParam;
        }
      }
      // All client output goes through this stream; closing it in finally also closes the dump
      // file and records the byte count.
      responseOutput = new TraceOutputStream(trans.data().httpRsp().getOutputStream(), fout,
          trans.stl());
      // There are three paths. If nothing is cached and no DICOM instance was requested, ELGA's
      // answer is passed through. If nothing is cached but a DICOM instance was requested, it is
      // fetched natively from ELGA and stored. The client then gets it through the copy for
      // application/dicom, or afterwards from the cache for application/octet-stream. Otherwise
      // the cache answers via wadorsWSE.
      if (cacheFoundContainerH.size() == 0 && !storeToDicomCache) {
        trans.stl().info("Load From Elga and send response to client (storeToDicomCache["
            + storeToDicomCache + "])");
        _loadFrom(newRequestUrlPart + urlQueryParam, headers, base64Assertion, responseOutput,
            this.elgaWadoRsWSE, trans);
      } else if (cacheFoundContainerH.size() == 0) {
        trans.stl()
            .info("Load From Elga as Nativ Dicom Instance and send response to dicom cache "
                + "and client parallel.");
        trans.stl().info(
            "cut newRequestUrlPart [" + newRequestUrlPart + "] till '/studies'.");
        // Keeps the part before "/studies": "rs/studies/1/series/2/instances/3" gives "rs".
        // Without "/studies", indexOf returns -1, substring throws, and the outer catch answers
        // 524.
        String studyRootPath =
            newRequestUrlPart.substring(0, newRequestUrlPart.indexOf("/studies"));
        trans.stl().info("extend with elgaWadoRsWSE [" + this.elgaWadoRsWSE.url()
            + "] cutted newRequestUrlPart [" + studyRootPath + "].");
        if (studyRootPath.startsWith("/")) {
          studyRootPath = studyRootPath.substring(1);
        }
        String newElgaRequestUrl = this.elgaWadoRsWSE.url() + "/" + studyRootPath;
        if (this.elgaWadoRsWSE.url().endsWith("/")) {
          newElgaRequestUrl = this.elgaWadoRsWSE.url() + studyRootPath;
        }
        // sopUID is non-null here, because a null sopUID cleared storeToDicomCache above.
        _store2CacheAndLoadParallel(headers, styUID, serUID, sopUID, base64Assertion,
            responseOutput, new WSEWrapped(this.elgaWadoRsWSE, newElgaRequestUrl),
            storeAndSendToClient, compDiff, trans);
        // The store has finished, so the cache can now answer the same request from "/studies" on,
        // e.g. "/studies/1/series/2/instances/3" plus the query string.
        if (!storeAndSendToClient) {
          trans.stl().info("Load From dicom cache and send response to client");
          studyRootPath =
              newRequestUrlPart.substring(newRequestUrlPart.indexOf("/studies"));
          _loadFrom(studyRootPath + urlQueryParam, headers, base64Assertion,
              responseOutput, this.wadorsWSE, trans);
        }
      } else {
        trans.stl().info("Load From dicom cache and send response to client.");
        trans.stl().info(
            "cut newRequestUrlPart [" + newRequestUrlPart + "] till '/studies'.");
        // Unlike the second path, the cache gets the part from "/studies" on, not the part before
        // it.
        String studyRootPath =
            newRequestUrlPart.substring(newRequestUrlPart.indexOf("/studies"));
        trans.stl()
            .info("extend with elgaWadoRsWSE [" + this.wadorsWSE.url()
                + "] cutted newRequestUrlPart [" + studyRootPath + "].");
        _loadFrom(studyRootPath + urlQueryParam, headers, base64Assertion,
            responseOutput, this.wadorsWSE, trans);

      }
    } catch (Exception e) {
      // Any failure ends in status 524 with the exception message. sendError can itself fail, for
      // example once the response is committed, so it has its own catch.
      trans.stl().error(e);
      try {
        trans.data().httpRsp().sendError(524, e.getMessage());
      } catch (Exception e2) {
        trans.stl().error(e2);
      }
    } finally {
      try {
        if (responseOutput != null) {
          responseOutput.close();
        }
      } catch (Exception e) {
        trans.stl().error(e);
      }
    }
    trans.stl().info("******* FINISHED 'Intercept.");
    // The handler chain continues even after a failure.
    return HandlerTerminationCondition.CONTINUE;
  }

  /**
   * Fetches requestUrlPart from inputWSE through LoadWadoRs and copies the response status and the
   * first value of each response header to the client before any body byte. It then streams the
   * body with a 16 KiB buffer. Metadata bodies are instead buffered whole, parsed as JSON, given
   * rebased retrieve URLs and serialized again. On failure it answers with the loader's status and
   * rethrows; the loader is closed in every case.
   */
  private void _loadFrom(String requestUrlPart, Map<String, String> httpRqHeaders,
      String base64Assertion, OutputStream servletOut, WSE inputWSE,
      SusiHttpTransactionInstance trans)
      throws Exception {
    LoadWadoRs loader = new LoadWadoRs(inputWSE);
    try {
      InputStream wadoin =
          loader.getResult(requestUrlPart, httpRqHeaders, base64Assertion, trans);
      Map<String, List<String>> rspHeaderMap = loader.getHttpRspHeaders();

      trans.stl().info("responded headers [" + rspHeaderMap + "]");
      for (Map.Entry<String, List<String>> entry : rspHeaderMap.entrySet()) {
        String key = entry.getKey();
        List<String> val = entry.getValue();
        if (val != null && val.size() > 0) {
          trans.data().httpRsp().addHeader(key, val.get(0));
        }
      }

      trans.stl().info("response status [" + loader.getRspStatus() + "]");
      trans.data().httpRsp().setStatus(loader.getRspStatus());

      // Any "/metadata" in the string selects the JSON path, including one inside the query string
      // that execute appends.
      if (requestUrlPart.contains("/metadata")) {
        ByteArrayOutputStream srout = new ByteArrayOutputStream();

        StreamUtils.copy(wadoin, srout, new byte[16 * 1024]);
        // The body is decoded as UTF-8 whatever charset the response declares.
        String charset = "UTF-8";
        JSONArray dcmData = _readAsJSON(srout.toByteArray(), charset, trans.stl());
        InputStream datain = _convertJsonData(dcmData, trans.stl());
        StreamUtils.copy(datain, servletOut, new byte[16 * 1024]);
      } else {
        StreamUtils.copy(wadoin, servletOut, new byte[16 * 1024]);
      }
    } catch (Exception e) {
      trans.stl().error(e);
      trans.data().httpRsp().sendError(loader.getRspStatus(), e.getMessage());
      // Rethrown so that execute logs it too and attempts its own 524 answer.
      throw e;
    } finally {
      loader.close(trans.stl());
    }
  }

  /**
   * Returns null for null or empty data. Text starting with '[' becomes an array; anything else is
   * parsed as one object and wrapped in a one-element array, so callers always get an array. Text
   * with a leading space before '[' therefore takes the object branch.
   */
  private JSONArray _readAsJSON(byte[] data, String charset, STL stl)
      throws Exception {
    if (data == null || data.length <= 0) {
      stl.debug("Can't read as JSON, result is NULL or size = 0.");
      return null;
    }
    stl.debug("Read as JSON with charset [" + charset + "]");

    try {
      String jsonData = new String(data, charset);
      if (jsonData == null || jsonData.length() <= 0) {
        return null;
      }

      if (jsonData.charAt(0) == '[') {
        JSONArray jarray = new JSONArray(jsonData);
        return jarray;
      } else {
        JSONObject jobj = new JSONObject(jsonData);
        JSONArray jarray = new JSONArray();
        jarray.put(jobj);
        return jarray;
      }
    } catch (Exception e) {
      // On a parse error the raw text is logged, decoded with the platform default charset, and
      // the error is rethrown.
      stl.error(new String(data), e);
      throw e;
    }
  }

  private String _convertRetrieveUrl(String value, String tag, STL stl)
      throws MalformedURLException {
    try {
      URL u = new URL(value);

      String v = this.wadorsUrl + "" + u.getPath();
      stl.info(
          "convert RetrieveUrl (" + tag + ") [" + value + "] -> [" + v + "]");
      return v;
    } catch (Exception e) {
      stl.error(e.getMessage(), e);
      return value;
    }

  }

  /**
   * For every object of the DICOM JSON array, replaces the first Value of tags 0040E010 and
   * 00081190 and the BulkDataURI of tag 7FE00010 with a URL rebased by _convertRetrieveUrl, then
   * serializes the whole array. Null or empty input gives an empty stream. The replacements are
   * written through the array or object held in MyTagValue.
   */
  private InputStream _convertJsonData(JSONArray data, STL stl)
      throws Exception {
    if (data == null || data.length() == 0) {
      return new ByteArrayInputStream(new byte[0]);
    }
    for (int i = 0; i < data.length(); i++) {
      JSONObject dcmData = data.getJSONObject(i);

      MyTagValue retrieveUrlTag = _readTag(dcmData, "0040E010", stl);
      if (retrieveUrlTag != null) {
        String newUrl = _convertRetrieveUrl(retrieveUrlTag.value, "0040E010", stl);
        // Index 0 is the entry _readTag took the value from.
        retrieveUrlTag.tag.put(0, newUrl);
      }
      retrieveUrlTag = _readTag(dcmData, "00081190", stl);
      if (retrieveUrlTag != null) {
        String newUrl = _convertRetrieveUrl(retrieveUrlTag.value, "00081190", stl);
        retrieveUrlTag.tag.put(0, newUrl);
      }

      retrieveUrlTag = _readTag(dcmData, "7FE00010", stl);
      if (retrieveUrlTag != null) {
        String newUrl = _convertRetrieveUrl(retrieveUrlTag.value, "7FE00010", stl);
        retrieveUrlTag.tagJSONObject.put("BulkDataURI", newUrl);
      }
    }
    byte[] message = data.toString().getBytes();
    return new ByteArrayInputStream(message);
  }

  /**
   * Result of _readTag: the value as a string, plus where to write a replacement. That is the
   * Value array for the first constructor, or the element object holding BulkDataURI for the
   * second; the other reference stays null.
   */
  private class MyTagValue {
    public JSONArray tag = null;
    public JSONObject tagJSONObject = null;
    public String value = null;

    public MyTagValue(JSONArray tag, String value) {
      this.tag = tag;
      this.value = value;

    }

    public MyTagValue(JSONObject tag, String value) {
      this.tagJSONObject = tag;
      this.value = value;

    }
  }

  /**
   * Returns null when the tag, its object, a non-empty Value array and a BulkDataURI are all
   * missing. Value wins over BulkDataURI; a String first value is taken as is, a Number goes
   * through getInt, and anything else throws. Every exception is rethrown as a plain Exception
   * naming the tag, with the original cause kept only as message text.
   */
  private MyTagValue _readTag(JSONObject dcmData, String tag, STL stl)
      throws Exception {
    try {
      MyTagValue value = null;
      if (!dcmData.has(tag)) {
        return null;
      }
      JSONObject sp = dcmData.getJSONObject(tag);
      if (sp == null) {
        return null;
      }
      if (sp.has("Value")) {
        JSONArray o = sp.getJSONArray("Value");
        if (o != null && o.length() > 0) {
          Object tmp = o.get(0);
          if (tmp instanceof String) {
            value = new MyTagValue(o, o.getString(0));
          } else if (tmp instanceof Number) {
            value = new MyTagValue(o, "" + o.getInt(0));
          } else {
            throw new JSONException("Error reading Tag [" + tag + "] -> JSONArray[0] unknown type ["
                + o.getClass().getSimpleName() + "]");
          }
        }

      } else if (sp.has("BulkDataURI")) {
        String tmp = sp.getString("BulkDataURI");
        value = new MyTagValue(sp, tmp);
      }
      return value;
    } catch (Exception e) {
      throw new Exception("Error reading Tag [" + tag + "]:" + e.getMessage());
    }
  }

  /**
   * Fetches one instance natively by its three UIDs, reads the first multipart part, checks and
   * optionally rewrites it through DicomInstanceManibulator, and stores it via C-STORE or STOW.
   * With send2Client, servletOut receives, in this order, the remote status and headers, the part
   * headers, the instance bytes as the store reads them, and the closing boundary. Expects
   * non-null styUID and sopUID; any failure is logged, answered with the loader's status when
   * sending to the client, and rethrown.
   */
  private void _store2CacheAndLoadParallel(Map<String, String> httpRqHeaders, String styUID,
      String serUID, String sopUID, String base64Assertion, OutputStream servletOut,
      WSE inputWSE, boolean send2Client, ComputeDiff compDiff,
      SusiHttpTransactionInstance trans)
      throws Exception {
    LoadWadoRs loader = new LoadWadoRs(inputWSE);
    try {

      InputStream wadoin = null;
      wadoin = loader.getNativResult(styUID, serUID, sopUID, base64Assertion, trans);

      // Status and headers must be set before the first body byte reaches servletOut.
      if (send2Client) {
        Map<String, List<String>> rspHeaderMap = loader.getHttpRspHeaders();

        trans.stl().info("responded headers [" + rspHeaderMap + "]");
        for (Map.Entry<String, List<String>> entry : rspHeaderMap.entrySet()) {
          String key = entry.getKey();
          // Entries without a name are skipped, since addHeader needs one.
          if (key == null) {
            continue;
          }
          List<String> val = entry.getValue();
          if (val != null && val.size() > 0) {
            trans.data().httpRsp().addHeader(key, val.get(0));
          }
        }

        trans.stl().info("response status [" + loader.getRspStatus() + "]");
        trans.data().httpRsp().setStatus(loader.getRspStatus());
      }

      String streaminBoundary = loader.getStreamingBoundary();

      BufferedInputStream bin = new BufferedInputStream(wadoin);

      // Counts header reads. Because continue jumps to the loop condition, lwtmp runs from 1 to 4,
      // so up to four empty reads happen before the exception below.
      int lwtmp = 0;
      InternetHeaders headers = null;

      do {
        lwtmp++;
        // Consumes lines up to the blank line that ends a part header, leaving bin at the start of
        // the part body; the boundary line is read as one of these header lines.
        headers = new InternetHeaders(bin);
        if (!headers.getAllHeaders().hasMoreElements()) {
          System.out.println("No headers found -> read again.");
          continue;
        }

        trans.stl().info("streaminBoundary [" + streaminBoundary + "]");
        String boundaryString = "--" + streaminBoundary;
        // Reads bin only up to the next "--" + boundary, i.e. the end of this part.
        MyMimeBodyPartInputStream mimebin =
            new MyMimeBodyPartInputStream(bin, boundaryString.getBytes());

        // *********************load DicomToDicom gateway ***********************
        List<String> loadElgaTransferSyntaxUIDList = new ArrayList<>();
        DicomInstanceManibulator manibulator =
            new DicomInstanceManibulator(loadElgaTransferSyntaxUIDList);
        try {
          manibulator.parseInputDataTillSeriesUID(mimebin, trans.stl());
        } catch (Exception e) {
          trans.stl().error(e);
          throw e;
        }
        // When changeUIDS is true, the requested UIDs are set into the instance before they are
        // read back and compared below.
        if (this.changeUIDS) {
          manibulator.setUIDs(mimebin, styUID, serUID, sopUID, trans.stl());
        }
        String dcmStyUID = manibulator.getStudyUID(mimebin, trans.stl());
        String dcmSopUid = manibulator.getSOPInstanceUID(mimebin, trans.stl());
        manibulator.getSopClass(mimebin, trans.stl());
        manibulator.getSeriesInstanceUID(mimebin, trans.stl());

        // A mismatch in SOP instance or study UID aborts before anything is stored and before any
        // part header is sent.
        if (!sopUID.equals(dcmSopUid)) {
          trans.stl().warn("The DicomObject SOPInstanceUID [" + dcmSopUid
              + "] has a different than the requested [" + sopUID + "] one.");
          throw new Exception("The DicomObject SOPInstanceUID [" + dcmSopUid
              + "] has a different than the requested [" + sopUID + "] one.");
        }
        if (!styUID.equals(dcmStyUID)) {
          trans.stl().warn("The DicomObject stUID [" + dcmStyUID
              + "] has a different than the requested [" + styUID + "] one.");
          throw new Exception("The DicomObject stUID [" + dcmStyUID
              + "] has a different than the requested [" + styUID + "] one.");
        }
        // ################ fix Patient ID ##############################
        if (this.changePatientID) {
          // Runs the manipulator's copyPatID2OtherPatIdSeqeuence and then PatientIdentification
          // with dcmStyUID, both before the instance stream is built below.
          manibulator.copyPatID2OtherPatIdSeqeuence(mimebin, trans.stl());
          new PatientIdentification().changePatientID2StyUIDandIssuser2Null(manibulator, mimebin,
              dcmStyUID, trans.stl());
        }

        ComputeDiff.PatientData cachePatient = compDiff.getCachePatientID(dcmStyUID);
        if (this.checkPatientID && cachePatient != null) {
        }
        // Part headers are echoed to the client first, so they precede the instance bytes that the
        // tee writes during the store.
        if (send2Client) {

          String responseContentID = null;
          Enumeration i = headers.getAllHeaders();
          while (i.hasMoreElements()) {
            Header mh = (Header) i.nextElement();
            trans.stl().info(
                "responded InternetHeaders from forward [" + mh.getName() + "] v [" + mh.getValue()
                    + "]");
            if (mh.getName().trim().equalsIgnoreCase("Content-ID")) {
              responseContentID = mh.getValue();
            }
            // Each header goes out as "Name: value\r\n", or as the bare name when the value is
            // empty or equals the name.
            String toWrite = mh.getName();
            // a line without a colon (the boundary) has itself as value
            if (mh.getValue() != null && mh.getValue().length() > 0 && !mh.getValue().equals(mh.getName())) {
              toWrite = toWrite.concat(": " + mh.getValue());
            }
            toWrite = toWrite.concat("\r\n");
            servletOut.write(toWrite.getBytes("UTF-8"));
            trans.stl().info("written InternetHeaders to client [" + toWrite + "]");
            // A blank line after the last header ends the part header block.
            if (!i.hasMoreElements()) {
              toWrite = "\r\n";
              servletOut.write(toWrite.getBytes("UTF-8"));
              trans.stl().info("written end InternetHeaders Marker to client [" + toWrite + "]");
            }
          }
        }
        // ^^^^^^ write headers to client ^^^^^^^^^^^
        // ############## prepare elga data DicomInputStream #################
        InputStream dicomInstanceInput =
            manibulator.getManupulatedDicomObjectAsStream(mimebin, trans.stl());

        storeI store = null;
        // C-STORE needs the attributes up to the study UID and the transfer syntax; STOW gets the
        // stream alone.
        if (this.storeDcme != null) {
          store =
              new StoreInstanceDicom(this.storeDcme,
                  manibulator.getDicomAttributesTillStyUID(mimebin, trans.stl()),
                  manibulator.getTransferSyntax(bin, trans.stl()));
        } else {
          store = new StoreInstanceStow(this.stowWSE);
        }

        ReportInfo rpinfo = new ReportInfo(styUID, serUID, sopUID, null, null);
        InputStream elgaIn = dicomInstanceInput;
        // The tee copies to the client exactly the bytes that store reads, so the client gets what
        // was stored and nothing more.
        if (send2Client) {
          elgaIn = new MyInputOutStream(servletOut, dicomInstanceInput);
        }
        store.store(elgaIn, streaminBoundary, "application/dicom", rpinfo, trans.stl(),
            StatusInfo.getInstance().getStatusData(styUID, trans));
        if (send2Client) {
          // Closes the multipart body with the final boundary after the instance bytes.
          String endBoundary = "\r\n--" + streaminBoundary + "--";
          trans.stl().info("Write end boundary [" + endBoundary + "]");
          servletOut.write(endBoundary.getBytes("UTF-8"));
        }
        // Only the first part that has headers is handled; the loop repeats only after an empty
        // header read.
        return;
      } while (lwtmp <= 3);
      throw new Exception("Can't read HTTP-Headers!");
    } catch (Exception e) {
      trans.stl().error(e);
      // The error answer is sent only when send2Client; otherwise the exception reaches execute,
      // which answers 524.
      if (send2Client) {
        trans.data().httpRsp().sendError(loader.getRspStatus(), e.getMessage());
      }
      throw e;
    } finally {
      loader.close(trans.stl());
    }
  }


  /**
   * InputStream tee that writes every byte it returns to mout. Only read() is overridden, but
   * InputStream's inherited bulk read and skip are built on read(), so bytes consumed those ways
   * are copied too. close is inherited and closes neither stream.
   */
  private class MyInputOutStream
      extends InputStream {

    OutputStream mout = null;
    InputStream mbin = null;

    public MyInputOutStream(OutputStream mout, InputStream mbin) {
      this.mout = mout;
      this.mbin = mbin;
    }

    @Override
    public int read()
        throws IOException {
      int x = mbin.read();
      // The end marker -1 is not written.
      if (x != -1) {
        this.mout.write(x);
      }
      return x;
    }

  }

  /**
   * OutputStream that writes each byte first to out2, the optional dump file, then to out1, the
   * client, and counts it. Only write(int) is overridden; the inherited array writes call it once
   * per byte, so every byte is mirrored and counted.
   */
  private class TraceOutputStream
      extends OutputStream {

    private OutputStream out1 = null;
    private OutputStream out2 = null;
    private STL stl;
    /**
     * Bytes written to out1; reported to the log when the stream is closed.
     */
    private long writtenLen = 0;

    public TraceOutputStream(OutputStream out1, OutputStream out2, STL stl) {
      this.out1 = out1;
      this.out2 = out2;
      this.stl = stl;
    }

    @Override
    public void write(int b)
        throws IOException {
      if (this.out2 != null) {
        this.out2.write(b);
      }
      this.out1.write(b);
      writtenLen++;
    }

    @Override
    public void close()
        throws IOException {
      // super.close does nothing for a plain OutputStream; the actual closing happens below, out1
      // before out2.
      super.close();
      if (this.stl != null) {
        this.stl.setRspSize(new STLResponseSize(this.writtenLen));
        this.stl.info(this.writtenLen + " Bytes written and connection closed.");
      }
      if (this.out1 != null) {
        this.out1.close();
      }
      if (this.out2 != null) {
        this.out2.close();
      }
    }

  }
}
