/* Stand-in for the host framework's SOAP transaction (com.lanbelor.susi). */
package com.lanbelor.susi.soap;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.STLSoap;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class SusiSoapTransactionInstance extends SusiHttpTransactionInstance {

  public SusiSoapTransactionInstance(SusiTransactionData data, SusiTransaction transaction, STL stl, SusiService service) throws SException {
    super(data, transaction, stl, service);
  }

  @Override
  public STLSoap stl() {
    return (STLSoap) super.stl();
  }

  @Override
  public SusiSoapTransactionData data() {
    return (SusiSoapTransactionData) super.data();
  }

  /** whether the request came as a multipart (MTOM/XOP or SwA) message */
  public boolean isMultiplartRequest() {
    return data().isMultipartRq();
  }

  public boolean isMultipartSoap(SOAPMessage soap) {
    if (soap == null)
      return false;
    if (soap.countAttachments() > 0)
      return true;
    String[] ct = soap.getMimeHeaders().getHeader("Content-Type");
    if (ct == null) {
      try {
        if (soap.saveRequired())
          soap.saveChanges();
      } catch (SOAPException e) {
        return false;
      }
      ct = soap.getMimeHeaders().getHeader("Content-Type");
    }
    return ct != null && ct.length > 0 && ct[0].toLowerCase().startsWith("multipart/");
  }
}
