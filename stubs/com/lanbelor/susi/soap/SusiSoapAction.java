/* Stand-in for the host framework's SOAP action of a transaction (com.lanbelor.susi). */
package com.lanbelor.susi.soap;

import com.lanbelor.codesystem.exception.CodeSystemException;

public class SusiSoapAction {

  private final String rqAction;

  public SusiSoapAction(String rqAction) {
    this.rqAction = rqAction;
  }

  public String rqAction() {
    return rqAction;
  }

  /** The action of the answer: the request action with "Response" appended. */
  public String rspAction() {
    return rqAction + "Response";
  }

  /** the namespace of the answer's body root: query response, retrieve response or registry response */
  public String rspNSNotNull() throws CodeSystemException {
    return isQuery() ? "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0" : isRetrieve() ? "urn:ihe:iti:xds-b:2007" : "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
  }

  /** the local name of the answer's body root */
  public String rspRootElemNotNull() throws CodeSystemException {
    return isQuery() ? "AdhocQueryResponse" : isRetrieve() ? "RetrieveDocumentSetResponse" : "RegistryResponse";
  }

  private boolean isQuery() {
    return rqAction.contains("Query") || rqAction.contains("Find");
  }

  private boolean isRetrieve() {
    return rqAction.contains("Retrieve") || rqAction.endsWith("Fetch");
  }
}
