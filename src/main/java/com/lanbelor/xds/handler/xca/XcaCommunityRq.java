/*
 * Holds the state of one cross-community request for one community. The id and name are fixed at
 * construction. The endpoint, action, patient id, retrieve items, imaging studies and
 * transfer-syntax list are filled in later through setters of the same names. Each getter returns
 * its field as last set, and null until then. Lists are kept by reference, so later changes the
 * caller makes to them show through here.
 */
package com.lanbelor.xds.handler.xca;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.xds.parser.obj.XdsIStudyItem;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;

import java.util.List;

import org.w3c.dom.Element;

/**
 * One community an initiating gateway sends a request to: the community, its endpoint, the action to use instead of
 * the cross gateway one (null: cross gateway), the patient id there, and the retrieve items or imaging studies for it.
 */
public class XcaCommunityRq {

  /**
   * These two are final and set only by the constructor; every other field stays null until its
   * setter runs.
   */
  private final String communityId;
  private final String communityName;
  private WSE wse;
  private String localXdsRqAction;
  private String pid;
  private List<XdsIStudyItem> xdsIStudies;
  private List<XdsRetrieveItem> retrieveItems;
  private Element xdsiTsx;

  public XcaCommunityRq(String communityId, String communityName) {
    this.communityId = communityId;
    this.communityName = communityName;
  }

  public String rspCommunityID() {
    return communityId;
  }

  public String rspCommunityName() {
    return communityName;
  }

  public WSE WSE() {
    return wse;
  }

  /**
   * Every mutable field uses this pattern: a no-argument getter overloaded with a one-argument
   * setter of the same name.
   */
  public void WSE(WSE wse) {
    this.wse = wse;
  }

  public String localXdsRqAction() {
    return localXdsRqAction;
  }

  public void localXdsRqAction(String action) {
    this.localXdsRqAction = action;
  }

  /** the patient id (CX) in the community, or null */
  public String PID() {
    return pid;
  }

  public void PID(String pid) {
    this.pid = pid;
  }

  public List<XdsIStudyItem> xdsIStudies() {
    return xdsIStudies;
  }

  public void xdsIStudies(List<XdsIStudyItem> studies) {
    this.xdsIStudies = studies;
  }

  public List<XdsRetrieveItem> retrieveItems() {
    return retrieveItems;
  }

  public void retrieveItems(List<XdsRetrieveItem> items) {
    this.retrieveItems = items;
  }

  /** the imaging retrieve's TransferSyntaxUIDList, or null */
  public Element xdsiTsx() {
    return xdsiTsx;
  }

  public void xdsiTsx(Element tsx) {
    this.xdsiTsx = tsx;
  }

  /** the assertion to send when the endpoint has none configured; no caller sets one */
  public WrappedSAMLAssertion SAML() {
    // Returns null unconditionally; no field backs it, so nothing set on this object changes the
    // answer.
    return null;
  }

  /** the condition to end the handler with instead of the merged answer; no caller sets one */
  public HandlerTerminationCondition returnCondition() {
    return null;
  }
}
