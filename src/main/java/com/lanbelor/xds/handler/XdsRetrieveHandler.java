/*
 * Limits the subclasses' retrieve logic to retrieve requests and logs a debug line for every step
 * it skips. It also finds the imaging source configured for a repository unique id by walking the
 * configuration tree upward from this handler.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.interfaces.xds.XdsISourceResource;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

/**
 * Base of the handlers of retrieve requests (ITI-43, RAD-69): retrieve runs for retrieve actions in the request
 * phase (before or as the dispatch) and usually sets the response itself; every other request passes.
 */
public abstract class XdsRetrieveHandler extends XdsHandler {

  @Override
  public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {
    if (!trans.isRetrieveAction() || !trans.isRequestPhase()) {
      // The skip message carries the request's SOAP action, so the log shows why the handler did
      // nothing.
      trans.stl().debug(getName() + " skipped: no retrieve request (" + trans.data().soapActionRqStr() + ")");
      return HandlerTerminationCondition.CONTINUE;
    }
    return retrieve(trans);
  }

  public abstract HandlerTerminationCondition retrieve(XdsTransactionInstance trans) throws SException;

  /**
   * The imaging source configured for the repository unique id (its attribute uniqueId), nearest first: handler,
   * service, global.
   */
  public XdsISourceResource resolveXdsIRepository(XdsTransactionInstance trans, String repositoryUID) throws SException {
    // Walks from this handler through each ancestor. Within one level the first matching child in
    // getChilds order wins, so a closer entry shadows one with the same uniqueId higher up.
    for (CodeObject o = handler(); o != null; o = o.getParent())
      for (CodeObject c : o.getChilds())
        if (c instanceof XdsISourceResource && c.getAttrVal("uniqueId", "").equals(repositoryUID))
          return (XdsISourceResource) c;
    // Reached only after the root has been searched, so a missing source fails the request instead
    // of returning null.
    throw new SException(SExceptionInfoXDS.UnableToAccessConfigEntry, "no imaging source configured for repository " + repositoryUID,
        handler().buildCfgHierarchyInfo());
  }
}
