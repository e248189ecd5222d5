/*
 * Stores one instance in the cache. The default overload wraps the abstract store and counts it in
 * the status: success adds one import, and any exception adds one failure and is rethrown
 * unchanged.
 */
package com.lanbelor.xds.handler.xdsi.impl;

import com.lanbelor.translog.log.msg.STL;

import java.io.InputStream;

/** Stores one DICOM instance (read to its end from the stream) in the DICOM cache. */
public interface storeI {

  void store(InputStream in, String boundary, String contentType, ReportInfo info, STL stl) throws Exception;

  /** as above, counted in the import status (imported or failed) */
  default void store(InputStream in, String boundary, String contentType, ReportInfo info, STL stl, StatusInfo.StatusData sdata) throws Exception {
    try {
      store(in, boundary, contentType, info, stl);
      sdata.addImageImport(1);
    } catch (Exception e) {
      sdata.addFailedImageImport();
      throw e;
    }
  }
}
