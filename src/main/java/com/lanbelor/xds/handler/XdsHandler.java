package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.interfaces.Communities;
import com.lanbelor.config.interfaces.Community;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.xds.parser.XdsStatusParser;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

/**
 * Base of the XDS handlers: the host runs execute for every request of the service they are configured in.
 */
public abstract class XdsHandler extends SOAPExecutionHandler<XdsTransactionInstance> {

  @Override
  public abstract HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException;

  /** the registry endpoint of the gateway's own community */
  public WSE xdsRegistryWSELocalCommunityNN() throws SException {
    WSE wse = localCommunityNN().xdsRegistryWSE();
    if (wse == null)
      throw new SException(SExceptionInfoXDS.NoXdsRegistryEndpointForLocalCommunity, "no xdsRegistry endpoint in the local community", handler().buildCfgHierarchyInfo());
    return wse;
  }

  /** Adds the registry errors of a received response to the transaction, so they reach the caller's response. */
  public static void addReceivedErrorsToTransaction(XdsStatusParser status, XdsTransactionInstance trans) throws SException {
    for (SException e : status.registryErrors())
      trans.addPartialException(e);
  }

  /** the gateway's own community, from the communities configured for the handler (or above it) */
  public Community localCommunityNN() throws SException {
    for (CodeObject o = handler(); o != null; o = o.getParent())
      for (CodeObject c : o.getChilds())
        if (c instanceof Communities)
          return ((Communities) c).localCommunityNN();
    throw new SException(SExceptionInfoXDS.UnableToAccessConfigEntry, "no communities configured", handler().buildCfgHierarchyInfo());
  }
}
