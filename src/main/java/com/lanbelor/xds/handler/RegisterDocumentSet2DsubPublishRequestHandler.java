package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.soap.SoapRsp;
import com.lanbelor.susi.soap.SusiSoapClient;
import com.lanbelor.translog.soap.STLSoapUtil;
import com.lanbelor.xds.parser.obj.XdsSubSet;
import com.lanbelor.xds.parser.obj.values.XdsValue;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.creation.XmlCreator;

import java.net.MalformedURLException;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * handler that builds a DSUB 'Notify' request from a Register Document Set request and sends it to the
 * configured {@link com.lanbelor.config.interfaces.WSE}<br/>
 * the 'Notify' request wraps the SubmitObjectsRequest of the incoming request.
 * the 'ProducerReference' is read from the 'DsubProducerReference' attribute, or - if not set - built from the
 * SourceID of the submission set ('urn:oid:' + SourceID).<br/>
 */ 
public class RegisterDocumentSet2DsubPublishRequestHandler extends XdsHandler 
{
   private WSE       wseCfg = null;
   private String ProducerReference = "";

   @Override
   public void classLoaded () throws CodeSystemException 
   {
      super.classLoaded();
      // The WSE is looked up once, at load time, and the same endpoint is used for every request
      // this handler runs.
      wseCfg = (WSE)handler().filter().findObject(new COBIteratorFilterClass(WSE.class), true, true);
      ProducerReference = handler().getAttrVal("DsubProducerReference");
      // A blank attribute counts as unset, so the ProducerReference is then built from the
      // SourceID of the submission set.
      if(ProducerReference!=null && ProducerReference.trim().length()==0){
    	  ProducerReference = null;
      }
   }

   /**
    * sends a 'Notify' message built from the {@link XdsTransactionInstance} to the configured {@link  WSE}
    */
   @Override
   public HandlerTerminationCondition execute (XdsTransactionInstance trans)throws SException
   {
      Element requestBody = _createPublishMessage(trans,trans.data().soapRqMessage(),this.ProducerReference);
      
      // The chosen endpoint is cached in the transaction data under the ForwardTo* keys, where
      // later handlers can read it (for example ForwardToWse).
      trans.data().storeCachedObject("ForwardToWse",wseCfg);
      trans.data().storeCachedObject("ForwardToUrl",wseCfg.url());
      try{
         // ForwardToIp and ForwardToHost both get the host part of the configured URL; no name is
         // resolved to an address here.
         trans.data().storeCachedObject("ForwardToIp",wseCfg.URL().getHost());
         trans.data().storeCachedObject("ForwardToHost",wseCfg.URL().getHost());         
      }
      catch (MalformedURLException e){
         throw new SException(SExceptionInfoSoap.UnableToCreateUrlFromCfgValue,e.getMessage(),
               trans.actHandlerExecuted().buildCfgHierarchyInfo(),e);
      }

      SusiSoapClient clnt = new SusiSoapClient(wseCfg, trans.assertionElements4WSE(wseCfg), trans.stl());
      SoapRsp rspElem = clnt.processSoap(requestBody,
            "http://docs.oasis-open.org/wsn/bw-2/NotificationConsumer/Notify",
            true);
      
      // A missing response or SOAP body is recorded as an empty SOAP response instead of failing;
      // the handler continues in both cases.
      if (rspElem != null && rspElem.soap() != null){
         trans.data().soapRspMessage(rspElem.soap());
      }
      else{
         trans.data().setEmptySoapResponse(true);
      }
      return HandlerTerminationCondition.CONTINUE;
   }

   /**
    * read the SourceID from the submitObjectRequest
    * @return the SourceID of the first submission set, or null if there is none
    */
   private String _readSourceID(XdsTransactionInstance trans) throws SException
   {
		// Only the first submission set of the request is used.
		XdsSubSet subset = trans.submitRequestParser().getSubSets().get(0);
		if (subset == null)return null; 
		  
      XdsValue value = XdsSubSet.T_SourceID.read(subset,true);
      String sourceID = value.toString();
      trans.stl().debug("sourceID:"+sourceID);
      return sourceID;
   }
   /**
    * create the publish message from the request
    * @param msg: the message containing the SubmitObjectsRequest
    * @param ProducerReferenceCfg: the configured ProducerReference, or null to build it from the SourceID
    * @return the 'Notify' element wrapping the SubmitObjectsRequest
    */
   private  Element _createPublishMessage (XdsTransactionInstance trans,SOAPMessage msg, String ProducerReferenceCfg) throws SException
   {
      try{
    	 String sourceID = _readSourceID(trans);
    	  
    	 // the SourceID comes from the request and is escaped before it is placed into the XML text
    	 String ProducerReference = ProducerReferenceCfg !=null ? ProducerReferenceCfg
    	       : "urn:oid:"+String.valueOf(sourceID).replace("&","&amp;").replace("<","&lt;");
    	 
         Element submitObjectsRequest = STLSoapUtil.getSingleElem("urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0","SubmitObjectsRequest", 
         									msg.getSOAPBody(), true, true);
         // ProducerReference is concatenated into the XML text, e.g. SourceID "1.2.3" gives
         // "<a:Address>urn:oid:1.2.3</a:Address>".
         String data = "<wsnt:Notify xmlns:wsnt=\"http://docs.oasis-open.org/wsn/b-2\" xmlns:a=\"http://www.w3.org/2005/08/addressing\">"+
        		       "<wsnt:NotificationMessage>"+
        		       "       <wsnt:ProducerReference>"+
		               "           <a:Address>"+ ProducerReference+"</a:Address>"+
	                   "</wsnt:ProducerReference>"+
         			   "   <wsnt:Message>"+
        		       "   </wsnt:Message>"+
        		       "  </wsnt:NotificationMessage>"+
                       "</wsnt:Notify>"; 
                    
         Document doc = XmlCreator.createDocument(data.getBytes("UTF-8"));         
         Element messNode = STLSoapUtil.getSingleElem("http://docs.oasis-open.org/wsn/b-2","Message",doc.getDocumentElement(),true,true);
         // A deep import is needed because the SubmitObjectsRequest belongs to the SOAP message's
         // document; the incoming request is left unchanged.
         Node objNodeCopy = doc.importNode(submitObjectsRequest, true);         
         messNode.appendChild(objNodeCopy);
         return doc.getDocumentElement();
      }
      catch (Exception e){
         // Every failure, including an SException from reading the SourceID, is rewrapped as
         // UnexpectedErrorWhileHandlingSoapMessage.
         SException se= new SException(SExceptionInfoSoap.UnexpectedErrorWhileHandlingSoapMessage,
               trans.actHandlerExecuted().buildCfgHierarchyInfo(),e);
         throw se;
      }
   }
}
