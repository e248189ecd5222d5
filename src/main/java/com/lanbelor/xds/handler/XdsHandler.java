package com.lanbelor.xds.handler;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

/**
 * Base of the XDS handlers: the host runs execute for every request of the service they are configured in.
 */
public abstract class XdsHandler extends SOAPExecutionHandler<XdsTransactionInstance> {

  @Override
  public abstract HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException;
}
