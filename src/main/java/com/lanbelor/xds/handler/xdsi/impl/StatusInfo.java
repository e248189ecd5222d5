/*
 * Tracks cache imports in one shared map held by the singleton, where several keys can point at
 * one StatusData. startImportTransaction registers an import under a random statusID and under its
 * study UID. Handlers then reach a status through getStatusData with their transaction, by the
 * orderid header or else by study UID, to count instances or mark a failure. Counters change under
 * the StatusData's lock and are volatile, so the log thread and toString read current values.
 */
package com.lanbelor.xds.handler.xdsi.impl;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The status of the imports into the cache, shared by all transactions: by study UID, by the id an import was
 * started with, and by the "orderid" HTTP header of the requests an import sends (its instances count there).
 */
public class StatusInfo {

  private static final StatusInfo INSTANCE = new StatusInfo();
  /**
   * Holds statusIDs, study UIDs and order IDs side by side; the ConcurrentHashMap's atomic compute
   * calls decide which StatusData a key keeps when transactions race.
   */
  private final Map<String, StatusData> byId = new ConcurrentHashMap<String, StatusData>();

  /** The status of one import. */
  public static class StatusData {
    public String statusID;
    public String styUID;
    public String studyDesc;
    public String destinationAET;
    /**
     * Set once at start: the number of instances the import expects.
     */
    public int imageCount;
    public volatile int imageImport;
    public volatile int failedImageImport;
    public volatile int imageMove;
    public volatile int failedImageMove;
    /** running, success or failed */
    public volatile String status = "running";
    public volatile String message;

    /** the request an order's status counts (null: an import's status) */
    private final SusiHttpTransactionInstance request;

    StatusData(String statusID, String styUID) {
      this(statusID, styUID, null);
    }

    StatusData(String statusID, String styUID, SusiHttpTransactionInstance request) {
      this.statusID = statusID;
      this.styUID = styUID;
      this.request = request;
    }

    public synchronized void addFailedImageImport() {
      failedImageImport++;
    }

    public synchronized void addPlusFailedImageImport(int n) {
      failedImageImport += n;
    }

    synchronized void addImageImport(int n) {
      imageImport += n;
    }

    public void stopSuccessTransaction() {
      status = "success";
    }

    public void stopFailedTransaction(String message) {
      status = "failed";
      this.message = message;
    }

    @Override
    public String toString() {
      // Built by hand; double quotes in the message become single quotes so the message cannot end
      // its JSON string early.
      return "{\"statusID\":\"" + statusID + "\",\"studyInstanceUID\":\"" + styUID + "\",\"studyDescription\":\"" + studyDesc
          + "\",\"destinationAET\":\"" + destinationAET + "\",\"imageCount\":" + imageCount + ",\"imageImport\":" + imageImport
          + ",\"failedImageImport\":" + failedImageImport + ",\"imageMove\":" + imageMove + ",\"failedImageMove\":" + failedImageMove
          + ",\"status\":\"" + status + "\"" + (message != null ? ",\"message\":\"" + message.replace("\"", "'") + "\"" : "") + "}";
    }
  }

  public static StatusInfo getInstance() {
    return INSTANCE;
  }

  /** a new import of the study's images to the destination; found by its statusID and (the latest) by the study UID */
  public StatusData startImportTransaction(String styUID, String destinationAET, int imageCount, XdsTransactionInstance trans) {
    StatusData d = new StatusData(UUID.randomUUID().toString(), styUID);
    d.destinationAET = destinationAET;
    d.imageCount = imageCount;
    byId.put(d.statusID, d);
    // Overwrites the study UID key, which therefore finds the latest import of the study; an older
    // import stays reachable by its statusID.
    byId.put(styUID, d);
    trans.stl().info("import started: " + d);
    return d;
  }

  /** the status by statusID, order id or study UID; null where there is none */
  public StatusData getStatusData(String id) {
    return byId.get(id);
  }

  /**
   * The status a request counts to: that of its "orderid" header (an import's statusID, else one of the request's
   * own), else that of the study (made where missing).
   */
  public StatusData getStatusData(String styUID, SusiHttpTransactionInstance trans) {
    // A transaction with no HTTP request counts as having no header.
    String orderId = trans.data().httpRq() != null ? trans.data().httpRq().getHeader("orderid") : null;
    if (orderId == null || orderId.isEmpty())
      return byId.computeIfAbsent(styUID, k -> new StatusData(k, styUID));
    // An existing entry is kept if it is an import's status (no request) or this request's own.
    // Otherwise a status owned by this request replaces it, so a second request reusing an unknown
    // order ID starts again from zero.
    return byId.compute(orderId, (k, d) -> d != null && (d.request == null || d.request == trans) ? d : new StatusData(k, styUID, trans));
  }

  /** one more instance of the study imported into the cache */
  public void addImageImport(String styUID, XdsTransactionInstance trans) {
    addImageImport(styUID, trans, 1);
  }

  public void addImageImport(String styUID, XdsTransactionInstance trans, int count) {
    getStatusData(styUID, trans).addImageImport(count);
  }

  public void updateStudyDesc(String studyUID, SusiHttpTransactionInstance trans, String studyDesc) {
    getStatusData(studyUID, trans).studyDesc = studyDesc;
  }

  /** The import of the request's (first) study failed in the handler. */
  public StatusData stopFailedTransaction(String handlerName, String message, XdsTransactionInstance trans) {
    String styUID;
    try {
      // The request's first study names the status; if parsing fails or there is no study, the key
      // "1" is used.
      styUID = trans.retrieveRequestParser().studies().get(0).studyInstanceUID();
    } catch (SException | RuntimeException e) {
      styUID = "1";
    }
    StatusData d = getStatusData(styUID, trans);
    d.stopFailedTransaction(handlerName + ": " + message);
    return d;
  }
}
