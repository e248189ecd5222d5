/*
 * Gives the imaging retrieve handlers their configuration and request decoding. classLoaded reads
 * the handler attributes once. The helpers count the requested instances, take the destination AE
 * title from the request and sort the requested transfer syntaxes. _handleTransferSyntax does the
 * sorting: it gives a JPEG flag with viewport and frame parameters plus a de-duplicated native
 * list, which the configured syntaxes extend when asked.
 */
package com.lanbelor.xds.handler.xdsi.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.xds.handler.XdsRetrieveHandler;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.obj.XdsISeriesItem;
import com.lanbelor.xds.parser.obj.XdsIStudyItem;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the imaging retrieve handlers that load from the remote imaging repository: the transfer syntaxes it is
 * asked for (attribute elgaRetrieveTransferSyntax, comma-separated, default explicit VR little endian), whether the
 * requested ones are extended by them (extendRequestedTx), and what a RAD-69 request asks for.
 */
public abstract class XDSICMoveHandler extends XdsRetrieveHandler {

  /** JPEG baseline: asked for, the images come back rendered from the cache */
  static final String JPEG_BASELINE = "1.2.840.10008.1.2.4.50";

  private List<String> elgaRetrieveTransferSyntaxL;
  private boolean extendRequestedTx;

  /** What a request's transfer syntax list asks for. */
  public static class TransferSyntaxData {
    public boolean isJpegRequested = false;
    /** the native transfer syntaxes asked for (empty: the remote repository's defaults) */
    public List<String> newTransferSyntaxUIDList = new ArrayList<String>();
    /**
     * These stay null unless JPEG is requested and an HTTP request is present; they hold the raw
     * parameter strings.
     */
    public String rows;
    public String columns;
    public String frameNr;
  }

  @Override
  public void classLoaded() throws CodeSystemException {
    super.classLoaded();
    // Spaces around the commas are dropped, so "A , B" becomes [A, B]. The list is fixed-size
    // because it is backed by the array.
    elgaRetrieveTransferSyntaxL = Arrays.asList(handler().getAttrVal("elgaRetrieveTransferSyntax", "1.2.840.10008.1.2.1").split("\\s*,\\s*"));
    extendRequestedTx = handler().getAttrValBool("extendRequestedTx", false);
  }

  public List<String> getElgaRetrieveTransferSyntaxL() {
    return elgaRetrieveTransferSyntaxL;
  }

  public boolean isExtendRequestedTx() {
    return extendRequestedTx;
  }

  /** the number of instances the request asks for */
  public static int _getImageCount(XdsTransactionInstance trans) throws SException {
    // Sums the items of every series of every study; a request with no studies gives 0.
    int n = 0;
    for (XdsIStudyItem study : trans.retrieveRequestParser().studies())
      for (XdsISeriesItem series : study.series())
        n += series.items().size();
    return n;
  }

  /** the AE title the images go to: the request path after the service's path, or null */
  protected String _getMoveAET(XdsTransactionInstance trans) {
    return trans.data().contextExt();
  }

  /**
   * Splits the requested transfer syntaxes into JPEG (rendered images; size and frame from the HTTP query parameters
   * rows, columns and frameNumber) and native ones; extendTx adds the remote repository's syntaxes to the native ones
   * asked for.
   */
  protected TransferSyntaxData _handleTransferSyntax(XdsTransactionInstance trans, String moveAET, List<String> elgaTsList, boolean extendTx,
      boolean log) throws SException {
    XdsRetrieveRqParser parser = trans.retrieveRequestParser();
    TransferSyntaxData d = new TransferSyntaxData();
    // JPEG baseline only sets the flag and never enters the native list. Duplicates are kept out
    // and first-seen order is kept, so [A, JPEG, A, B] gives isJpegRequested true and [A, B].
    for (String ts : parser.transferSyntaxUIDList())
      if (JPEG_BASELINE.equals(ts))
        d.isJpegRequested = true;
      else if (!d.newTransferSyntaxUIDList.contains(ts))
        d.newTransferSyntaxUIDList.add(ts);
    // Extending applies only when some native syntax was asked for; an empty native list stays
    // empty. For example, [A] asked for, with [B, A] configured, gives [A, B].
    if (extendTx && !d.newTransferSyntaxUIDList.isEmpty())
      for (String ts : elgaTsList)
        if (!d.newTransferSyntaxUIDList.contains(ts))
          d.newTransferSyntaxUIDList.add(ts);
    // With no HTTP request, size and frame stay null even when JPEG is asked for.
    if (d.isJpegRequested && trans.data().httpRq() != null) {
      d.rows = trans.data().httpRq().getParameter("rows");
      d.columns = trans.data().httpRq().getParameter("columns");
      d.frameNr = trans.data().httpRq().getParameter("frameNumber");
    }
    if (log)
      trans.stl().info("transfer syntaxes for [" + moveAET + "]: jpeg [" + d.isJpegRequested + "] native " + d.newTransferSyntaxUIDList);
    return d;
  }
}
