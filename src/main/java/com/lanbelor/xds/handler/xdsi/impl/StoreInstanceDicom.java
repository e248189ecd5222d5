/*
 * Stores one instance by C-STORE. store reads the whole stream into memory and opens an
 * association from the endpoint's calling and called AETs, host and port, adding the client TLS
 * settings when the endpoint is secure. It then sends the bytes and logs the UIDs from the
 * attributes given at construction.
 */
package com.lanbelor.xds.handler.xdsi.impl;

import com.lanbelor.config.interfaces.security.SSLConfig;
import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.susi.core.resource.dcm.DcmEndpointImpl;
import com.lanbelor.translog.log.msg.STL;

import java.io.InputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.net.Association;

/** Stores an instance (a DICOM file read from the stream) in the cache by C-STORE. */
public class StoreInstanceDicom implements storeI {

  private final DcmEndpointImpl dcme;
  /**
   * attrs and transferSyntax are used only in the log line; the bytes sent are those read from the
   * stream.
   */
  private final Attributes attrs;
  private final String transferSyntax;

  public StoreInstanceDicom(DcmEndpointImpl dcme, Attributes attrs, String transferSyntax) {
    this.dcme = dcme;
    this.attrs = attrs;
    this.transferSyntax = transferSyntax;
  }

  @Override
  public void store(InputStream in, String boundary, String contentType, ReportInfo info, STL stl) throws Exception {
    byte[] file = in.readAllBytes();
    Association as;
    if (dcme.isSecure()) {
      SSLConfig ssl = dcme.sslConfig(SSLConfigType.Client);
      as = new Association(dcme.getCallingAET(), dcme.getCalledAET(), dcme.host(), dcme.port(), ssl.cipherSuites(), ssl.tlsVersion(),
          ssl.keyStore().createKeyManagers(ssl.algorithm()), ssl.trustStore().createTrustManagers(ssl.algorithm()));
    } else
      as = new Association(dcme.getCallingAET(), dcme.getCalledAET(), dcme.host(), dcme.port(), null, null, null, null);
    as.cstore(file);
    stl.info("C-STORE of " + attrs.getString(Tag.SOPInstanceUID) + " (" + attrs.getString(Tag.SOPClassUID) + ", " + transferSyntax + ") to " + as);
  }
}
