/* Stand-in for the maker's SOAP message creation (com.lanbelor.soap): what a sender does with a message it built,
 * before and after saveChanges. */
package com.lanbelor.soap;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public interface SoapMsgCreatorCallBack {

  void beforeSaveChanges(SOAPMessage soap) throws SOAPException;

  void afterSaveChanges(SOAPMessage soap) throws SOAPException;
}
