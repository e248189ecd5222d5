/* Stand-in for the host framework's error model (com.lanbelor.exception.info); written from the callers in src/main/java. */
package com.lanbelor.exception.info;

import static com.lanbelor.exception.info.SExceptionInfo.error;

/** Error infos of the SOAP processing. */
public final class SExceptionInfoSoap {

  public static final SExceptionInfo ErrorWhileDispatchingHttpRequest = error("SOAP-2001", "An error occurred while dispatching the HTTP request.");
  public static final SExceptionInfo NoForwardDestinationFound = error("SOAP-2002", "No forward destination was found.");
  public static final SExceptionInfo SOAPMessageIsNull = error("SOAP-2003", "The SOAP message is null.");
  public static final SExceptionInfo SoapActionNotSupported = error("SOAP-2004", "The SOAP action is not supported.");
  public static final SExceptionInfo SoapProcessingFailed = error("SOAP-2005", "The SOAP processing failed.");
  public static final SExceptionInfo UnableToAccessConfigEntry = error("SOAP-2006", "Unable to access the configuration entry.");
  public static final SExceptionInfo UnableToCreateSoapRq = error("SOAP-2007", "Unable to create the SOAP request.");
  public static final SExceptionInfo UnableToCreateUrlFromCfgValue = error("SOAP-2008", "Unable to create a URL from the configuration value.");
  public static final SExceptionInfo UnableToGetSoapBodyFromRqMessage = error("SOAP-2009", "Unable to get the SOAP body from the request message.");
  public static final SExceptionInfo UnableToProcessSoapRq = error("SOAP-2010", "Unable to process the SOAP request.");
  public static final SExceptionInfo UnexpectedError = error("SOAP-2011", "An unexpected SOAP error occurred.");
  public static final SExceptionInfo UnexpectedErrorWhileHandlingSoapMessage = error("SOAP-2012", "An unexpected error occurred while handling the SOAP message.");

  private SExceptionInfoSoap() {
  }
}
