/* Stand-in for the maker's SOAP message parameters (com.lanbelor.soap); written from the callers. */
package com.lanbelor.soap.parameter;

import com.lanbelor.soap.io.SoapEndpoint;

import org.w3c.dom.Element;

/** What SoapMessageCreator puts around a body: protocol (from the endpoint) and WS-Addressing headers. */
public class SoapParameter {

  private final SoapEndpoint endpoint;
  private final String action;
  private final String messageID;
  private final String relatesTo;
  private final String replyTo;
  private final Element[] headerElements;

  /**
   * @param endpoint       the endpoint; gives the SOAP protocol
   * @param action         wsa:Action
   * @param messageID      wsa:MessageID; null: a new urn:uuid
   * @param relatesTo      wsa:RelatesTo (the message id of the request answered); null: none
   * @param replyTo        wsa:ReplyTo address; null: none
   * @param headerElements further SOAP header elements (copied); null: none
   */
  public SoapParameter(SoapEndpoint endpoint, String action, String messageID, String relatesTo, String replyTo, Element[] headerElements) {
    if (endpoint == null)
      throw new IllegalArgumentException("SOAP endpoint is null");
    this.endpoint = endpoint;
    this.action = action;
    this.messageID = messageID;
    this.relatesTo = relatesTo;
    this.replyTo = replyTo;
    this.headerElements = headerElements;
  }

  public SoapEndpoint endpoint() {
    return endpoint;
  }

  public String action() {
    return action;
  }

  public String messageID() {
    return messageID;
  }

  public String relatesTo() {
    return relatesTo;
  }

  public String replyTo() {
    return replyTo;
  }

  public Element[] headerElements() {
    return headerElements;
  }
}
