/* Stand-in for the host framework's error model (com.lanbelor.exception.info); written from the callers in src/main/java. */
package com.lanbelor.exception.info;

import static com.lanbelor.exception.info.SExceptionInfo.error;

/** Error infos of the DICOM processing. */
public final class SExceptionInfoDCM {

  public static final SExceptionInfo DCM_ERROR = error("DCM-9001", "The DICOM processing failed.");

  private SExceptionInfoDCM() {
  }
}
