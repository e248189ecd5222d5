/*
 * Before a DeleteDocumentSet request goes on, queries the registry endpoint configured under the
 * key queryWse for the objects named in the request and dumps the metadata of the first document
 * returned. classLoaded resolves the endpoint once, and execute checks that it exists, checks the
 * action and phase, and runs the query. _dumpOneDocument then parses the raw response and hands
 * the document to XdsDumpSubmitDocument.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.handler.tools.XdsDumpSubmitDocument;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.parser.XdsQueryRspParser;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.stored.XdsQualifiedQuery;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.List;
import java.util.Set;

import javax.xml.soap.SOAPMessage;

/**
 * Handler to dump Datas before Document delete
 */
public class XdsDumpDeleteDocMetadataHandler extends XdsHandler
{
	/**
	 * Null until classLoaded runs, and still null when the filter has no endpoint for queryWse;
	 * execute then refuses to run.
	 */
	private WSE queryWse = null;

	@Override
	public void classLoaded() throws CodeSystemException
	{
		super.classLoaded();
		queryWse = handler().filter().wsEndoint("queryWse");
	}

  @Override public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException
  {
      if (queryWse == null) 
      {
          trans.stl().error("Can't find WSE configuration with key = queryWse");
          throw new SException(SExceptionInfoSoap.UnexpectedError, "Can't find WSE configuration with key = 'queryWse'.", handler().buildCfgHierarchyInfo());
      }

      // indexOf accepts any action string that contains the DeleteDocumentSet action, not only an
      // exact match.
      if (trans.data().soapActionRqStr().indexOf("urn:ihe:iti:2010:DeleteDocumentSet")==-1) 
       throw new SException(SExceptionInfoXDS.UnsupportedAction, "'"+this.getName()+"' handler can only be used for Xds '" + "urn:ihe:iti:2010:DeleteDocumentSet" + "' - action is:" + trans.data().soapActionRqStr());

      // In the response phase the handler only logs and passes on, so the dump runs only for the
      // request.
      if(trans.isResponsePhase()) {
       trans.stl().critical("you are using the '"+this.getName()+"' handler in a response phase for a delete transaction -  do not execute handler !!");
       return HandlerTerminationCondition.CONTINUE;
      }
      
     // determine the requested Document or Folder
      Set<String> uids2Check = trans.deleteRequestParser().objToRemove();
      trans.stl().debug(trans.deleteRequestParser().toString());
      // An empty set of objects to remove skips both the registry query and the dump.
      if( uids2Check.size() > 0 )
      {
       // The part opened here is closed in finally, so it ends even when the query or its check
       // throws.
       trans.stl().startPart(this.getClass(), "checkTargetUUIDsExist");
      try {
          trans.stl().info("having '"+uids2Check.size()+"' to check in the registry "+queryWse.url());

          XdsQualifiedQuery query = new XdsQualifiedQuery(new XdsB12Endpoint(queryWse, trans.assertionElements4WSE(queryWse)), trans.stl());

          XdsAuditParameter auditParams = new XdsAuditParameter(trans.stl().getDevice().toString(), null, null, null);
          
          String uuidsA[] = uids2Check.toArray(new String[uids2Check.size()]);
          
          // The raw response is kept so it can be checked through the parser and then parsed again
          // for the dump.
          SOAPMessage querysoap = query.getDocumentsUnparsed(auditParams, uuidsA, null, null);

          final XdsQueryRspParser rsp = trans.newQueryRspParser(trans.data().soapBody(querysoap));
          rsp.checkQueryRsp(trans.stl(), handler().buildCfgHierarchyInfo());
          
          _dumpOneDocument(querysoap, trans);
       }
       finally {
          trans.stl().stopActPart();
       }
      }
      return HandlerTerminationCondition.CONTINUE;

  }
   /**
    * Dumps only the first DocumentItem, even when several objects were queried, with no parent
    * document; every exception is caught and logged, so a failed dump never stops the delete
    * request.
    */
   protected void _dumpOneDocument(SOAPMessage soap, XdsTransactionInstance trans)
    {
    	
    	try {
     ResultParser parser = new ResultParser();
        List<DocumentItem> docsm = parser.parseDocument(soap, trans.data().soapBody(soap));
        XdsDumpSubmitDocument dumper= new XdsDumpSubmitDocument();
        if((docsm != null)&&(docsm.size()!=0)&&(docsm.get(0)!= null)){
        DocumentItem doc= docsm.get(0);
                  
        dumper.dumpParentDocument(trans, null, doc);
                  
              }
        else
         trans.stl().debug("Got empty DocumentMetadata for dumpRelatedDocument/dumpParentDocument, can't dump Values!");
    	}
    	catch(Exception e){
    	 trans.stl().error("Can't dump Values! ["+e.getMessage()+"]");
         e.printStackTrace();
    	}
   
   }

}
