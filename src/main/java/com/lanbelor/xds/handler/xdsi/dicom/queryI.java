/*
 * Gives a caller one open/close pair around a run of queries, whether they go by C-FIND or
 * QIDO-RS.
 */
package com.lanbelor.xds.handler.xdsi.dicom;

/** A query of the DICOM cache (C-FIND or QIDO-RS), opened before and closed after the queries of a diff. */
public interface queryI {

  void connect() throws Exception;

  void disconnect() throws Exception;
}
