/* Stand-in for the host framework's SOAP handler base (com.lanbelor.susi). */
package com.lanbelor.susi.security.handler;

import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

public abstract class SOAPExecutionHandler<T extends SusiSoapTransactionInstance> extends SusiHandlerExecutionCallBack<T> {
}
