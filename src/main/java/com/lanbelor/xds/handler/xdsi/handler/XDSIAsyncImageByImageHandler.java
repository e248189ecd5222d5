/*
 * Answers an XDS-I RetrieveImagingDocumentSetRequest in two stages within one call. First it
 * writes an empty SOAP response straight to the HTTP response and closes the stream. Then, on the
 * same thread, it forwards one retrieve request per requested instance to the handler's own
 * configured endpoint. retrieve builds each instance's request body with XdsIDiffer, and
 * _retrieveOwn swaps that body into the incoming SOAP request, posts it and drains the reply.
 * Import counts are read back from the StatusInfo singleton under each instance UID and added to
 * the status record opened for the first study; classLoaded must have set the endpoint before
 * retrieve runs.
 */
package com.lanbelor.xds.handler.xdsi.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.resource.endpoint.WSEWrapped;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.http.SusiHttpClientStream;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.translog.log.obj.STLContentByteArray;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.STLSoapUtil;
import com.lanbelor.xds.handler.XdsRetrieveHandler;
import com.lanbelor.xds.handler.xdsi.impl.StatusInfo;
import com.lanbelor.xds.handler.xdsi.impl.XdsIDiffer;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.obj.XdsISeriesItem;
import com.lanbelor.xds.parser.obj.XdsIStudyItem;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.reader.XmlReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XDSIAsyncImageByImageHandler extends XdsRetrieveHandler
{

	/**
	 * Made namespace aware in the constructor and used only to build the empty response document
	 * in retrieve.
	 */
	private DocumentBuilderFactory documentFactory = null;
    /**
     * Stays null until classLoaded runs; its url is the base onto which each destination AET is
     * appended.
     */
    private WSE                    ownWSE          = null;

    @Override
	public void classLoaded() throws CodeSystemException
    {
        super.classLoaded();

        ownWSE  = this.handler().filter().wsEndoint("WSE");
    }

    public XDSIAsyncImageByImageHandler()
	{
		documentFactory = DocumentBuilderFactory.newInstance();
		documentFactory.setNamespaceAware(true);
	}

	/**
	 * Joins the response message's Content-Type values with ';', so the values "multipart/related"
	 * and "boundary=b" give "multipart/related;boundary=b".
	 */
	private String getContentType(SOAPMessage response_message)
	{
		String header_values[] = response_message.getMimeHeaders().getHeader("Content-Type");
		StringBuffer content_type_header = new StringBuffer();
		for (int i = 0; i < header_values.length; ++i)
		{
			content_type_header.append(header_values[i]);
			if (i < header_values.length - 1) {
				content_type_header.append(";");
			}
		}
		return content_type_header.toString();
	}

	/**
	 * Any request type other than RetrieveImagingDocumentSetRequest is rejected before anything is
	 * written. Exceptions in either stage are logged and close the import as failed through
	 * StatusInfo, and the method still returns CONTINUE, so the caller never sees them.
	 */
	@Override
	public HandlerTerminationCondition retrieve(XdsTransactionInstance trans) throws SException
	{
		trans.stl().debug("start XDSIAsyncImageByImageHandler.");
		String styUID = "1";
		XdsRetrieveRqParser parser = trans.retrieveRequestParser();
		if(!parser.type().equals(XdsRetrieveRqParser.XdsRetrievType.RetrieveImagingDocumentSetRequest))
			throw new SException(SExceptionInfoSoap.SoapActionNotSupported, "only support RetrieveImagingDocumentSetRequest - received:" + trans.data().soapActionRqStr() , handler().buildCfgHierarchyInfo());
		try
		{


			SusiSoapTransactionData transdata = trans.data();
			// An async request is answered by nothing here: no response is written and no instance
			// is forwarded.
			if (transdata.isAsync())
			{
				trans.stl().debug("it's an async-soap replyTo [" + transdata.replyTo() + "] -> do nothing !");
				return HandlerTerminationCondition.CONTINUE;
			}
			transdata.httpRsp().setStatus(200);
			Document rsp = XdsIDiffer.createResponseForEmptyResponse(documentFactory);
			trans.data().createSetSoapRsp(rsp.getDocumentElement(), trans.stl(), new ArrayList<>());

			// Read from the message that createSetSoapRsp just built, so this must come after that
			// call.
			String contenType = getContentType(transdata.soapRspMessage());

            ByteArrayOutputStream baout = new ByteArrayOutputStream();

            transdata.soapRspMessage().writeTo(baout);
            byte[] tmpbb = baout.toByteArray();

			// Only the exact casing "Multipart/Related" is changed, so
			// "Multipart/Related;boundary=b" becomes "multipart/related;boundary=b".
			if(contenType!=null)contenType = contenType.replace("Multipart/Related", "multipart/related");

			// With no Content-Type on the message, a SOAP 1.2 type carrying the response action is
			// sent, e.g. application/soap+xml;action="A";charset=utf-8 for action A.
			if(contenType.equals(""))
			{
				contenType = "application/soap+xml;action=\"" + transdata.soapAction().rspAction() + "\";charset=utf-8";
				transdata.httpRsp().addHeader("Content-Type", contenType);
			}
			else
			{
				transdata.httpRsp().addHeader("Content-Type", contenType);
			}

			// Closing the output stream sends the empty reply to the client before the
			// per-instance forwarding begins.
			transdata.httpRsp().getOutputStream().write(tmpbb);
			transdata.httpRsp().getOutputStream().write("\r\n".getBytes());
			transdata.httpRsp().getOutputStream().close();

			// The body has already been written and the stream closed, so the response message is
			// cleared and the transaction is flagged as having an empty SOAP response.
			transdata.soapRspMessage(null);

			trans.data().setEmptySoapResponse(true);
			trans.data().cachedObjects().put("XDSI_LOAD_ASYNC_HANDLER", "1");

			// 2nd stage start ...
			String destinationAET  =  trans.data().contextExt();

		    // The destination AET comes from the context extension; the image count is passed as
		    // the expected total when the import status is opened.
		    int imgCnt = XDSICMoveHandler._getImageCount(trans);

		    // Only the first study's UID keys the import status, even when several studies are
		    // requested; an empty study list throws here and ends in the failed-import branch.
		    styUID = parser.studies().get(0).studyInstanceUID();
			        
	        StatusInfo.StatusData sdata = StatusInfo.getInstance().startImportTransaction(styUID, destinationAET, imgCnt, trans);
	                
	        Vector<String> seriesV = new Vector<String>();
			        
	        for (XdsIStudyItem study : parser.studies())
	        {
	        	// Every study UID goes into the log's index IDs, not just the first.
	        	trans.stl().addIndexIDs(study.studyInstanceUID());
	            
	        	for (XdsISeriesItem series : study.series())
	        	{
		            for (XdsRetrieveItem item : series.items())
		            {
		            	String reqS = XdsIDiffer.createRetrieveRequest(
		                        study.studyInstanceUID(), 
		                        series.seriesInstanceUID(), 
		                        item.repoUid(), 
		                        item.hcID(),
		                        item.docUid(),
		                        parser.transferSyntaxUIDList());
		            	
					    WSEWrapped myWSE = new WSEWrapped(this.ownWSE, this.ownWSE.url() + "/" + destinationAET);
					    
		            	try
		            	{
							// Any failure for one instance is logged and the loop goes on; that
							// instance then counts as a failed import.
							this._retrieveOwn(trans, myWSE, reqS, item.docUid()); 
										            	
							seriesV.add(item.docUid());
							
							// Looked up by the instance UID, the same value _retrieveOwn sends as
							// the orderid header.
							StatusInfo.StatusData reqsData = StatusInfo.getInstance().getStatusData(item.docUid());
							
							trans.stl().info("Instance [" + item.docUid() + "] finished with status [" + reqsData.toString() + "]");

							// Per-instance counts are summed into the study record; an instance
							// reporting 3 imported and 1 failed adds 3 and 1.
							sdata.imageImport  += reqsData.imageImport;
							sdata.failedImageImport += reqsData.failedImageImport;

							
		            	}
		            	catch (Exception e)
		            	{
							trans.stl().warn(e.getMessage(), e);
							sdata.failedImageImport++;
		            	}
		            }
	        	}	            
	        }         
	        
	        trans.stl().info("Import finished with status [" + sdata.toString() + "]");
		}
		catch (Exception e)
		{
			trans.stl().error(e);

			// Recorded under the handler's name rather than through sdata, so it also covers
			// failures that happen before the status record is opened.
			StatusInfo.getInstance().stopFailedTransaction(this.getName(), "Import from Elga failed.", trans);
		}
		
		return HandlerTerminationCondition.CONTINUE;
	}
		
	/**
	 * Uses the transaction's incoming SOAP request as the envelope and changes it in place. It
	 * gives the request a new WS-Addressing MessageID, replaces the
	 * RetrieveImagingDocumentSetRequest element with requestBody, and posts the result to mywse.
	 * The reply is read to its end and discarded. Any exception reaches the caller wrapped as
	 * SoapProcessingFailed.
	 */
	public void _retrieveOwn(XdsTransactionInstance trans, WSE mywse, String requestBody, String orderid) throws SException 
	{
		InputStream dcmDataIn = null;				
		HttpURLConnection connection = null;
		SusiHttpClientStream httpClient = null;
	  	try 
	  	{
	  		trans.stl().info("start from own HomeCommunity");
	  		  		
			SOAPMessage request = trans.data().soapRqMessage();

			Element e = STLSoapUtil.getSingleElem("http://www.w3.org/2005/08/addressing", "MessageID", request.getSOAPHeader(), true, true);
			// Message ID M becomes M followed by the current millis, so successive calls differ
			// unless they fall in the same millisecond.
			e.setTextContent(trans.data().msgID()+System.currentTimeMillis());

			SOAPBody body = request.getSOAPBody();
			
			// Only the first element in the XDS-I namespace is replaced; if none is present,
			// item(0) is null and the call fails with a NullPointerException below, which is
			// reported as SoapProcessingFailed.
			NodeList nl = body.getElementsByTagNameNS("urn:ihe:rad:xdsi-b:2009", "RetrieveImagingDocumentSetRequest");
					
			Element el = (Element) nl.item(0);	

			Element parent = (Element) el.getParentNode();
			parent.removeChild(el);
						
			XmlReader reader = new XmlReader();
			Document doc = reader.read(requestBody);
			body.addDocument(doc);
					
            ByteArrayOutputStream baout = new ByteArrayOutputStream();

            request.writeTo(baout);
            byte[] tmpbb = baout.toByteArray();
            trans.stl().addContent(STLLevel.INFO, new STLContentByteArray(tmpbb,"SOAPRequest"));

            MimeHeaders headers = request.getMimeHeaders();

            // The map holds one value per name, so a header repeated in the message keeps only its
            // last value.
            Map<String, String> httpRqHeaders = new HashMap<String, String>();
            Iterator<MimeHeader> it = headers.getAllHeaders(); 
            while (it.hasNext()) 
            {
            	MimeHeader h = it.next();
            	httpRqHeaders.put(h.getName(), h.getValue());
            }
            // Fresh contextID and STLID values are set for each call; orderid carries the instance
            // UID that retrieve later uses to read the status record.
            httpRqHeaders.put("contextID", UUID.randomUUID().toString());
            httpRqHeaders.put("STLID",     UUID.randomUUID().toString());
            httpRqHeaders.put("orderid",   orderid);
            
			trans.stl().info("_get httpRqHeaders: " + httpRqHeaders + " for [" + mywse + "]");

			httpClient = new SusiHttpClientStream(mywse, trans.stl(), "XdsISourceRetrieve", null, httpRqHeaders, false);

			trans.stl().debug("retrieve image URL :" + mywse);
			connection = httpClient.connect(mywse, SusiHttpClientStream.HttpMethod.POST, null);

			// process sends the bytes and returns the reply stream; reading it to the end means
			// the method returns only after the far side has finished answering.
			dcmDataIn = httpClient.process(tmpbb);
			
			trans.stl().debug("responseHeaders:" + httpClient.getHttpRspHeaders());
			while(dcmDataIn.read()!=-1);
		} 
	  	catch (Exception e) 
	  	{
			trans.stl().error(e);
            throw new SException(SExceptionInfoSoap.SoapProcessingFailed, "Can't send request to elga. " + e.getMessage(), e);
		} 
	  	finally 
		{
	  		trans.stl().info("close http-conn Input [" + (dcmDataIn!=null) + "]");
	  		// Both the stream and the connection are released even after a failure; errors while
	  		// closing are only printed, so they never replace the SException from the catch block.
	  		if (dcmDataIn != null)
	  		{
	  			try
	  			{
	  				dcmDataIn.close();
	  			} 
	  			catch (IOException e) {
	  				e.printStackTrace();
				}
	  		}
	  		
	  		trans.stl().info("close http-conn [" + (connection!=null) + "]");
			if (connection != null)
	  		{
				try
				{
		  			connection.disconnect();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
	  		}
		}
		
	  	trans.stl().info("******* FINISHED own 'Asyn-MoveSeriesBySeries.");
	}
}
