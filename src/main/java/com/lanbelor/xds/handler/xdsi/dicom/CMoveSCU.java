/*
 * Moves instances one at a time from the DICOM cache to a destination AE title, over an
 * Association opened in the constructor. Each move's result is added to the import status counters
 * the caller passes in.
 */
package com.lanbelor.xds.handler.xdsi.dicom;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.handler.xdsi.impl.StatusInfo;

import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.Association;

/** C-MOVE of instances from the DICOM cache to a destination AE title, counted in the import status. */
public class CMoveSCU {

  private final Association as;

  /** relational and priority: options of the request that the plain network does not use */
  public CMoveSCU(String callingAET, String calledAET, String host, int port, String[] cipherSuites, String[] tlsVersion, KeyManager[] km,
      TrustManager[] tm, boolean relational, Object priority, STL stl) throws Exception {
    as = new Association(callingAET, calledAET, host, port, cipherSuites, tlsVersion, km, tm);
  }

  public void doCMove(String destAET, String styUID, String serUID, List<String> sopUIDs, STL stl, StatusInfo.StatusData sdata) throws Exception {
    // A leading slash is dropped, so "/VIEWER" becomes "VIEWER"; any other value is used as is.
    String dest = destAET.startsWith("/") ? destAET.substring(1) : destAET;
    for (String sop : sopUIDs) {
      Attributes keys = new Attributes();
      keys.setString(Tag.StudyInstanceUID, VR.UI, styUID);
      keys.setString(Tag.SeriesInstanceUID, VR.UI, serUID);
      keys.setString(Tag.SOPInstanceUID, VR.UI, sop);
      try {
        int n = as.cmove(dest, keys);
        sdata.imageMove += n;
        // A move that returns zero counts as failed but does not stop the loop; the following SOP
        // UIDs are still moved.
        if (n == 0)
          sdata.failedImageMove++;
        stl.info("C-MOVE of " + sop + " to " + dest + " (" + as + "): " + n);
      } catch (Exception e) {
        // A thrown move is counted as failed and then rethrown, which ends the loop, so later SOP
        // UIDs in the list are not moved.
        sdata.failedImageMove++;
        throw e;
      }
    }
  }
}
