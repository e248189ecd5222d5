/* Stand-in for the host framework's HTTP transaction (com.lanbelor.susi): handlers of HTTP services read
 * httpRq() and write the answer to httpRsp(). */
package com.lanbelor.susi.core.service.transaction;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.translog.log.msg.STL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SusiHttpTransactionInstance extends SusiTransactionInstanceImpl {

  public SusiHttpTransactionInstance(SusiTransactionData data, SusiTransaction transaction, STL stl, SusiService service) throws SException {
    super(data, transaction, stl, service);
  }

  public HttpServletRequest httpRq() {
    return ((SusiTransactionDataImpl) data()).httpRq();
  }

  public HttpServletResponse httpRsp() {
    return ((SusiTransactionDataImpl) data()).httpRsp();
  }
}
