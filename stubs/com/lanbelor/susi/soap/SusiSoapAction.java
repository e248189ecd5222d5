/* Stand-in for the host framework's SOAP action of a transaction (com.lanbelor.susi). */
package com.lanbelor.susi.soap;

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
}
