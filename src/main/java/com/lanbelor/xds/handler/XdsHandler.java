package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.interfaces.Communities;
import com.lanbelor.config.interfaces.Community;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

/**
 * Base of the XDS handlers: the host runs execute for every request of the service they are configured in.
 */
public abstract class XdsHandler extends SOAPExecutionHandler<XdsTransactionInstance> {

  @Override
  public abstract HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException;

  /** the gateway's own community, from the communities configured for the handler (or above it) */
  public Community localCommunityNN() throws SException {
    for (CodeObject o = handler(); o != null; o = o.getParent())
      for (CodeObject c : o.getChilds())
        if (c instanceof Communities)
          return ((Communities) c).localCommunityNN();
    throw new SException(SExceptionInfoXDS.UnableToAccessConfigEntry, "no communities configured", handler().buildCfgHierarchyInfo());
  }
}
