/*
 * Shared base of the XDS handlers: subclasses implement execute, and the helpers here cover common
 * tasks. They find the local community and its registry endpoint by walking up the configuration
 * tree. They carry the errors of received responses into the transaction, and they check a
 * document's author institutions against the organization of a SAML assertion. The lookups throw
 * SException rather than return null.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.interfaces.Communities;
import com.lanbelor.config.interfaces.Community;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.hl7.XONObj;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.xds.parser.XdsStatusParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.values.XdsValueStringList;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.List;

/**
 * Base of the XDS handlers: the host runs execute for every request of the service they are configured in.
 */
public abstract class XdsHandler extends SOAPExecutionHandler<XdsTransactionInstance> {

  @Override
  public abstract HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException;

  /** the registry endpoint of the gateway's own community */
  public WSE xdsRegistryWSELocalCommunityNN() throws SException {
    // A local community without a registry endpoint is a configuration error, so callers never get
    // null.
    WSE wse = localCommunityNN().xdsRegistryWSE();
    if (wse == null)
      throw new SException(SExceptionInfoXDS.NoXdsRegistryEndpointForLocalCommunity, "no xdsRegistry endpoint in the local community", handler().buildCfgHierarchyInfo());
    return wse;
  }

  /** Adds the registry errors of a received response to the transaction, so they reach the caller's response. */
  public static void addReceivedErrorsToTransaction(XdsStatusParser status, XdsTransactionInstance trans) throws SException {
    // Each registry error of the response becomes a partial exception of this transaction; a
    // response without errors adds nothing.
    for (SException e : status.registryErrors())
      trans.addPartialException(e);
  }

  /** whether the assertion (null: any of the request's assertions) is a patient's own */
  public boolean hasPatientAssertion(XdsTransactionInstance trans, WrappedSAMLAssertion assertion) throws SException {
    return trans.hasPatientAssertion(assertion);
  }

  /**
   * The document must have an author institution whose organization id (with the part matching idPrefixRplcRegex
   * removed, when given) is the organization id of the SAML assertion; an institution without a name counts only if
   * allowNullDisplay.
   *
   * @throws SException of the given info when none matches
   */
  @SuppressWarnings("unchecked")
  public void checkOnDocSAMLOrg(XdsTransactionInstance trans, String orgIDSAML, XdsDoc doc, String whatMethod, String docLabel, SExceptionInfo e,
      boolean allowNullDisplay, String idPrefixRplcRegex) throws SException {
    XdsValueStringList authors = XdsDoc.T_AuthorInstitution.read(doc, false);
    if (authors != null)
      for (String a : (List<String>) authors.value()) {
        // allowNullDisplay is passed to the XON parse; the parse can return a null id, and such an
        // institution never matches.
        String org = new XONObj(a).getOrgID(allowNullDisplay);
        // Example: with idPrefixRplcRegex "^urn:oid:", the id "urn:oid:1.2.3" is compared as
        // "1.2.3"; only the first match is removed.
        if (org != null && idPrefixRplcRegex != null)
          org = org.replaceFirst(idPrefixRplcRegex, "");
        if (org != null && org.equals(orgIDSAML)) {
          trans.stl().debug(whatMethod + " - " + docLabel + " " + doc + " is of the SAML organization " + orgIDSAML);
          // The first matching institution ends the check; the remaining institutions are not
          // read.
          return;
        }
      }
    // This point is also reached when the document has no author institutions at all, so such a
    // document is always denied.
    trans.stl().warn(whatMethod + " - DENY " + docLabel + " " + doc + ": no author institution of the SAML organization " + orgIDSAML + " in " + authors);
    throw new SException(e, whatMethod + " - " + docLabel + " " + doc.getId() + " is not of the SAML organization " + orgIDSAML, handler().buildCfgHierarchyInfo());
  }

  /** the gateway's own community, from the communities configured for the handler (or above it) */
  public Community localCommunityNN() throws SException {
    // Walks from this handler up through its parents and takes the first Communities child found,
    // so the configuration nearest the handler wins.
    for (CodeObject o = handler(); o != null; o = o.getParent())
      for (CodeObject c : o.getChilds())
        if (c instanceof Communities)
          return ((Communities) c).localCommunityNN();
    throw new SException(SExceptionInfoXDS.UnableToAccessConfigEntry, "no communities configured", handler().buildCfgHierarchyInfo());
  }
}
