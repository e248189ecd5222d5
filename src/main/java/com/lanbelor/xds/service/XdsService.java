package com.lanbelor.xds.service;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Client;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstanceImpl;
import com.lanbelor.susi.hl7.client.PixV3ClientResource;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

/**
 * The service of the XDS handlers: its SOAP requests run as XdsTransactionInstance, and it holds the resources
 * the handlers ask it for.
 */
public class XdsService extends SusiService {

  @Override
  public SusiTransactionInstanceImpl createTransactionInstance(SusiTransactionData data, STL stl) throws SException {
    return isSoap() ? new XdsTransactionInstance(data, new SusiTransaction(this), stl, this) : super.createTransactionInstance(data, stl);
  }

  /** The PIX V3 client configured for the service (or above it). */
  public PixV3ClientResource pixClientResourceNN() throws SException {
    for (CodeObject o = this; o != null; o = o.getParent())
      for (CodeObject c : o.getChilds())
        if (c instanceof PixV3ClientResource)
          return (PixV3ClientResource) c;
    throw new SException(SExceptionInfoHl7V3Client.NOPixV3ClientConfigured, "no PIX V3 client configured", buildCfgHierarchyInfo());
  }
}
