/* Stand-in for the maker's XACML policy enforcement point answer (com.lanbelor.xacml); written from the callers. */
package com.lanbelor.xacml.pep;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The decision of the policy decision point for one request, with the obligations (id to assigned values) it returned. */
public class PEPResponse {

  public static final String PERMIT = "Permit", DENY = "Deny", NOT_APPLICABLE = "NotApplicable", INDETERMINATE = "Indeterminate";

  private final String decision;
  private final Map<String, List<String>> obligations;

  public PEPResponse(String decision, Map<String, List<String>> obligations) {
    this.decision = decision;
    this.obligations = obligations != null ? obligations : new LinkedHashMap<String, List<String>>();
  }

  /** true only for Permit; Deny, NotApplicable and Indeterminate are no permit */
  public boolean permit() {
    return PERMIT.equals(decision);
  }

  /** the obligations returned with the decision: obligation id to its assigned values */
  public Map<String, List<String>> obligations() {
    return obligations;
  }

  @Override
  public String toString() {
    return decision + (obligations.isEmpty() ? "" : " " + obligations);
  }
}
