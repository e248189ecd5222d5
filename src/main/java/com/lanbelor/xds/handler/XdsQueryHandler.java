/*
 * Shared base of the handlers that send requests on to other communities. classLoaded fetches the
 * optional client endpoint and audit instance once. The helpers resolve communities and domains
 * from the configuration tree, pick the treatment assertions usable per configured community, and
 * log and audit each outgoing request. The treatment assertions must already be in the transaction
 * cache under TREATMENT_ASSERTIONS when those helpers run.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.atna.client.objects.Audit;
import com.lanbelor.atna.client.susi.AuditInstance;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.Communities;
import com.lanbelor.config.interfaces.Community;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.host.NetworkUtil;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.XdsQueryRqParser;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.SOAPMessage;

/**
 * Base of the handlers that send queries and retrieves on to other communities (XCA initiating gateway): the configured
 * communities, the treatment assertions of the transaction, the client endpoint settings and the audit of each request
 * sent. Optional: the endpoint "clientWse" gives the client settings (username, password) for the community endpoints;
 * an AuditInstance child of the handler receives an ATNA audit of each request sent.
 */
public abstract class XdsQueryHandler extends XdsHandler {

  /** the transaction cache key of the treatment assertions (List of WrappedSAMLAssertion), one per community */
  public static final String TREATMENT_ASSERTIONS = "TreatmentAssertions";

  private WSE clientWse;
  private AuditInstance auditInstance;

  @Override
  public void classLoaded() throws CodeSystemException {
    super.classLoaded();
    // Stays null when no "clientWse" endpoint is configured, and clientWse() then returns null.
    clientWse = handler().filter().wsEndoint("clientWse");
    auditInstance = handler().filter().singleChildObject(AuditInstance.class, false);
  }

  /** the communities configured for the handler or above it (nearest first), null when there are none */
  public Communities communities() {
    // The handler's own children are searched before each parent's, so the nearest Communities
    // object wins.
    for (CodeObject o = handler(); o != null; o = o.getParent())
      for (CodeObject c : o.getChilds())
        if (c instanceof Communities)
          return (Communities) c;
    return null;
  }

  /** the configured community with that id (or with it as urn:oid:); an unknown one is an exception */
  public Community communityNN(String communityId) throws SException {
    Community c = communities().community(communityId);
    // Example: "1.2.3", unknown as given, is retried as "urn:oid:1.2.3"; an id that already starts
    // with urn:oid: is retried unchanged, and the second lookup throws for an unknown community.
    return c != null ? c : communities().communityNN(communityId.startsWith("urn:oid:") ? communityId : "urn:oid:" + communityId);
  }

  /** the community's domain with that OID, or null */
  public Domain domain(Community community, String domain) {
    try {
      // The domain OID must match exactly; any exception while listing the domains yields null,
      // the same as no match.
      for (Domain d : community.domains().list())
        if (d.domain().equals(domain))
          return d;
    } catch (Exception e) {
      return null;
    }
    return null;
  }

  /** the configured client endpoint ("clientWse"), or null */
  public WSE clientWse() {
    return clientWse;
  }

  /** Only the IHE stored queries (ITI-18) are sent on; any other query id is an unknown stored query. */
  public void checkQuerySupported(XdsQueryRqParser parser, STL stl) throws SException {
    String id = parser.getQueryRq().getStoredQueryID();
    String name = parser.getQueryRq().getStoredQueryName();
    // A query counts as unknown when its stored query name equals its id, and it is then refused
    // with an unknown stored query error.
    if (name.equals(id))
      throw new SException(SExceptionInfoXDS.IHE_XDSUnknownStoredQuery, id, handler().buildCfgHierarchyInfo());
    stl.debug("stored query " + name + " is supported");
  }

  /**
   * The treatment assertions of the transaction (cache key "TreatmentAssertions") whose responding community is one of
   * the configured (active) communities; the others are left out with a warning. Never null.
   */
  @SuppressWarnings("unchecked")
  public List<WrappedSAMLAssertion> communityAssertionsFromTransactionData(XdsTransactionInstance trans) throws SException {
    Object cached = trans.data().getCachedObject(TREATMENT_ASSERTIONS);
    // A missing cache entry is an error, whereas an empty list just gives an empty result.
    if (cached == null)
      throw new SException(SExceptionInfoXDS.TreatmentAssertionListIsNullInTransactionDatas, "no '" + TREATMENT_ASSERTIONS + "' in the transaction data",
          handler().buildCfgHierarchyInfo());
    Communities communities = communities();
    List<WrappedSAMLAssertion> l = new ArrayList<WrappedSAMLAssertion>();
    for (WrappedSAMLAssertion a : (List<WrappedSAMLAssertion>) cached) {
      String id = SAMLAssertionReader.BES_RSP_COMMUNITY_ID.read(a, false);
      // An assertion without a responding community id, or for a community that is not configured,
      // is dropped with a warning; when no Communities object is configured, every assertion is
      // dropped.
      if (id != null && communities != null && communities.community(id) != null)
        l.add(a);
      else
        trans.stl().warn("treatment assertion " + a + " of community '" + id + "' is for no configured community - not used");
    }
    return l;
  }

  /**
   * The audit of one request sent to a community: written to the transaction log (endpoint, community, outcome with the
   * errors and warnings) and, with an AuditInstance configured, sent as ATNA audit (this gateway to the endpoint, outcome).
   * Never throws, it runs in finally blocks.
   */
  public void sendRespondingAudit(XdsTransactionInstance trans, WSE wse, WrappedSAMLAssertion assertion, STL stl, SOAPMessage rq, SOAPMessage rsp,
      List<SException> errors, List<SException> warnings) {
    String community = null;
    try {
      // The community id is used for the log only; a read failure shows as "?" so the audit still
      // goes ahead.
      community = SAMLAssertionReader.BES_RSP_COMMUNITY_ID.read(assertion, false);
    } catch (SException e) {
      community = "?";
    }
    // The outcome is success exactly when the error list is null or empty; warnings are appended
    // when present, and a missing response is noted.
    stl.info("AUDIT " + trans.data().soapActionRqStr() + " to community " + community + " at " + (wse != null ? wse.url() : null) + ": "
        + (errors == null || errors.isEmpty() ? "success" : "failure " + errors.size() + " errors " + messages(errors))
        + (warnings == null || warnings.isEmpty() ? "" : ", warnings " + messages(warnings)) + (rsp == null ? ", no response" : ""));
    if (auditInstance != null) {
      Audit audit = auditInstance.create(stl);
      // The outcome indicator follows the same rule as the log line: "0" when there are no errors,
      // "8" when there are any.
      audit.addToDataMap("ADM_EVENT_OUTCOME_INDICATOR", errors == null || errors.isEmpty() ? "0" : "8");
      // The audit source is this handler's configuration key, and the destination is the endpoint
      // URL, or null when there is no endpoint.
      audit.addToDataMap("ADM_ACT_PART_SRC_ID", handler().getKey());
      audit.addToDataMap("ADM_ACT_PART_DEST_ID", wse != null ? wse.url() : null);
      audit.addToDataMap("ADM_SYS_NET_local_ip", NetworkUtil.getLocalIP());
      audit.send(stl);
    }
  }

  /**
   * Collects the exception messages for the log line, in list order.
   */
  private static List<String> messages(List<SException> l) {
    List<String> m = new ArrayList<String>();
    for (SException e : l)
      m.add(e.getMessage());
    return m;
  }
}
