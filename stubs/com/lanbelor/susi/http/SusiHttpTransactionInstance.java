/* Stand-in for the host framework's HTTP transaction (com.lanbelor.susi): handlers of HTTP services read
 * data().httpRq() and write the answer to data().httpRsp(). */
package com.lanbelor.susi.http;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.core.service.transaction.SusiTransactionDataImpl;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstanceImpl;
import com.lanbelor.translog.log.msg.STL;


public class SusiHttpTransactionInstance extends SusiTransactionInstanceImpl {

  public SusiHttpTransactionInstance(SusiTransactionData data, SusiTransaction transaction, STL stl, SusiService service) throws SException {
    super(data, transaction, stl, service);
  }

  /** The request data: httpRq() and httpRsp() (the SOAP transaction narrows it to its SOAP data). */
  @Override
  public SusiTransactionDataImpl data() {
    return (SusiTransactionDataImpl) super.data();
  }
}
