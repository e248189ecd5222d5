/*
 * Forwards the incoming registry stored query and rewrites the reply so it reads as a
 * CrossGatewayQuery response. classLoaded resolves the fallback registry endpoint, the sources for
 * the homeCommunityID and the exception info used to wrap forwarding failures. execute calls
 * forwardRegistryStoredQuery, which picks the destination (a 'ForwardToWse' cached by an earlier
 * handler, else the configured endpoint), forwards the request and, unless the response is empty,
 * patches Content-Type, wsa:Action, wsa:MessageID and the 'home' attributes before storing the
 * message. execute then parses the stored response's status and adds any received errors to the
 * transaction.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemItemNotFoundException;
import com.lanbelor.codesystem.exception.CodeSystemUniqueAttributeConstraintViolation;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoBase;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.exception.SusiExceptionCOB;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.cfg.SAMLAttributeResource;
import com.lanbelor.susi.security.cfg.values.SAMLStringAttribute;
import com.lanbelor.susi.security.transaction.SusiSoapSecurityTransactionInstance;
import com.lanbelor.susi.soap.SoapRsp;
import com.lanbelor.xds.parser.XdsStatusParser;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Forwards a RegistryStoredQuery to a registry and turns the response into a CrossGatewayQuery response
 * (Content-Type, wsa:Action, wsa:MessageID and the 'home' attribute are modified)
 */
public class RespondingGatewayRegistryStoredQueryForwardHandler extends XdsHandler 
{
   /**
    * Runs once when the class is initialised, before any handler instance exists.
    */
   static
   {
      SExceptionInfoXDS.init();
   }

   /**
    * Fallback destination, used only when no 'ForwardToWse' object is cached for the transaction;
    * if it is null as well, forwarding fails with NoForwardDestinationFound.
    */
   private WSE                    registryEndpoint                  = null;
   /**
    * used to resolve the homeCommunityID; takes precedence over the homeCommunityID attribute
    */
   private SAMLAttributeResource  homeCommunityIDAssertionAttribute = null;
   /**
    * used as homeCommunityID if no homeCommunityIDAssertionAttribute is set; otherwise the local community ID is used
    */
   private String                 homeCommunityID                   = null;
   /**
    * Info for the SException that wraps any failure of forwardRegistryStoredQuery; it comes from
    * an exception child or from 'exceptionInfoKey', and classLoaded rejects a configuration that
    * sets both.
    */
   protected SExceptionInfoBase   exceptionInfo                     = null;

   @Override
   public void classLoaded () throws CodeSystemException 
   {
      super.classLoaded();
      registryEndpoint = (WSE)handler().filter().findObject(new COBIteratorFilterClass(WSE.class), false, true);
      homeCommunityIDAssertionAttribute = (SAMLStringAttribute) handler().getCI("homeCommunityIDAssertionAttribute");
      homeCommunityID = handler().getAttrVal("homeCommunityID",null);

      final SusiExceptionCOB exception = new IteratorCOBImpl<SusiExceptionCOB>(SusiExceptionCOB.class,handler().getChilds()).iterator().next();

      if (exception!=null){                 
         exceptionInfo = exception.getInfo();
      }
      final String exceptionInfoKey = handler().getAttrVal("exceptionInfoKey");
      if (exceptionInfoKey!=null){
         if (exceptionInfo!=null){
            throw new CodeSystemUniqueAttributeConstraintViolation("you can either use an 'exceptionInfoKey': "+exceptionInfoKey+", or an "+
                  "Exception/Fault ("+exception.buildCfgHierarchyInfo()+") child - but not both");
         }
         // A key that maps to no known exception info makes loading fail, so execute never runs
         // with an unresolved key.
         exceptionInfo = SExceptionInfoBase.exceptionInfoForCode(exceptionInfoKey);
         if (exceptionInfo==null){
            throw new CodeSystemItemNotFoundException("the 'exceptionInfoKey': "+exceptionInfoKey+", is NOT available");
         }
      }
   }

   @Override
   public HandlerTerminationCondition execute (XdsTransactionInstance trans) throws SException 
   {
      // Every exception from forwarding, including an SException, is rewrapped with the configured
      // exceptionInfo and the handler's configuration path.
      try {
         forwardRegistryStoredQuery(trans);
      } catch (final Exception e) {
         throw new SException(exceptionInfo,e.getMessage(),handler().buildCfgHierarchyInfo(),e);
      }

      // Reads the status of whatever response body the transaction now holds; the service
      // attribute 'returnReceivedXdsException' (default false) is passed through to the parser.
      XdsStatusParser parser = new XdsStatusParser(trans.data().soapRspBodyRootElem(),
            trans.stl(),
            trans.service().getAttrValBool("returnReceivedXdsException",false).booleanValue());
      XdsHandler.addReceivedErrorsToTransaction(parser,trans);
      return HandlerTerminationCondition.CONTINUE;
   }

   /**
    * <p>
    * forwards a 'RegistryStoredQuery' request and modifies the response:<br/>
    * - sets the CrossGatewayQuery 'wsa:Action' and 'Content-Type'<br/>
    * - sets the 'wsa:MessageID' of the request<br/>
    * - sets the 'home' attribute in every child of 'RegistryObjectList'<br/>
    * </p>
    * @param trans: the request is sent to the cached 'ForwardToWse', or else to the {@link #registryEndpoint}
    * @throws Exception 
    */
   private void forwardRegistryStoredQuery (XdsTransactionInstance trans) throws Exception
   {
      // ForwardToWse may have been set by a previous handler
      WSE wse = (WSE)trans.data().getCachedObject("ForwardToWse");
      // A cached 'ForwardToWse' always takes precedence over the configured registryEndpoint.
      if (wse==null){
         trans.stl().debug("NO FORWARD_TO_WSE property found for this transaction - use configured destination "+registryEndpoint);
         if (registryEndpoint==null){
            throw new SException(SExceptionInfoSoap.NoForwardDestinationFound,"no FORWARD_TO_WSE"+
                  " transaction property set and no WSE configured at the ForwardSoapToWse handler",
                  handler().buildCfgHierarchyInfo());
         }
         else{
            wse = registryEndpoint;
         }
      }

      SoapRsp rsp;
      // Only a security transaction forwards SAML assertions; any other transaction forwards with
      // null in their place.
      if (trans instanceof SusiSoapSecurityTransactionInstance){
         rsp = ((SusiSoapSecurityTransactionInstance)trans).forwardSoapRequest(wse);
      }
      else{
         trans.stl().debug("unable to handle SAML assertions to forward - transaction NOT instance of SusiSoapSecurityTransactionInstance - use 'SoapSecurityTransaction' to handle assertions");
         rsp = trans.forwardSoapRequest(wse,null);
      }

      // An empty response is left untouched, so none of the header or 'home' rewriting below is
      // applied.
      if (trans.data().isEmptySoapResponse()){
         trans.stl().debug("isEmptySoapResponse !! don't use trans.data().createSetSoapRsp.");
      }
      else{
         final SOAPMessage storedQueryResponse = rsp.soap();
         if(trans.data().getCachedObject("ForwardRspAction")!=null){
           trans.data().removeCachedObject("ForwardRspAction");
         }
         
         // The reply's wsa:MessageID is overwritten with the MessageID taken from the request.
         String messageID = trans.data().soapRqContent().getMsgID();
         
         trans.stl().debug("modify SOAP response soapAction: urn:ihe:iti:2007:CrossGatewayQueryResponse");
         trans.stl().debug("modify SOAP response messageID: "+messageID);

         // Precedence is the SAML assertion attribute, then the configured homeCommunityID, then
         // the local community ID; if the assertion attribute resolves to null, no 'home'
         // attribute is written.
         String hcID = null;
         if (homeCommunityIDAssertionAttribute!=null){
            hcID = homeCommunityIDAssertionAttribute.resolveValue(trans.data(), trans.stl()); 
         }
         else if (homeCommunityID != null){
            hcID = homeCommunityID;
         }
         else{
            hcID = localCommunityNN().communityID();
         }

         // Before the header edits, only the quoted RegistryStoredQueryResponse action in the
         // first Content-Type value is swapped; if that text is absent, the header is set back
         // unchanged.
         trans.stl().debug("modify SOAP add homeCommunityID: "+hcID);
         // modify 'Content-Type', 'wsa:Action' and 'wsa:MessageID'
         storedQueryResponse.getMimeHeaders().setHeader("Content-Type",
               storedQueryResponse.getMimeHeaders().getHeader("Content-Type")[0].
               replace("\"urn:ihe:iti:2007:RegistryStoredQueryResponse\"","\"urn:ihe:iti:2007:CrossGatewayQueryResponse\""));
         // Expects at least one wsa:Action and one wsa:MessageID element in the SOAP header and
         // rewrites only the first of each.
         storedQueryResponse.getSOAPHeader().getElementsByTagNameNS(
               "http://www.w3.org/2005/08/addressing","Action").
               item(0).setTextContent("urn:ihe:iti:2007:CrossGatewayQueryResponse");
         storedQueryResponse.getSOAPHeader().getElementsByTagNameNS(
               "http://www.w3.org/2005/08/addressing","MessageID").
               item(0).setTextContent(messageID);
         trans.stl().debug("modified SOAPHeader");

         // insert the 'home' attribute at all first level children of 'RegistryObjectList'
         if (hcID != null){
          
            // Only the first RegistryObjectList is used; if there is none, n is null and the loop
            // below does not run.
            Node n = storedQueryResponse.getSOAPBody().getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0","RegistryObjectList").item(0);// should be single item
            for (Node child = n==null?null:n.getFirstChild(); child!=null;child=child.getNextSibling()){
               // Text nodes such as whitespace are skipped, and deeper descendants are not
               // touched: a list holding one ExtrinsicObject between two whitespace nodes gets
               // exactly one 'home' attribute.
               if (child.getNodeType()==Node.ELEMENT_NODE){
               	  ((Element)child).setAttribute("home", hcID);
               }
            }
            trans.stl().debug("added homeCommunityID");
         }
         trans.stl().debug("set modified SOAPResponse saveRequired "+storedQueryResponse.saveRequired());
         // The edited message replaces the transaction's response and is marked for serialisation
         // to the output stream.
         trans.data().soapRspMessage(storedQueryResponse);
         trans.data().setIsSoapSerializationToOutputStream(true);
      }
   }
}
