/*
 * Handles a synchronous XDS-I RetrieveImagingDocumentSet request in two phases. It first writes an
 * empty SOAP response to the HTTP caller and closes that stream. It then fetches each requested
 * series one at a time by posting a per-series request to this handler's own endpoint, extended
 * with the destination AET. retrieve drives the flow: it registers an import status under the
 * first study's UID, calls _retrieveOwn for every series, and adds each series' import counts to
 * that status. Requests flagged as async are passed on without any work.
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

public class XDSIAsyncSeriesBySeriesHandler extends XdsRetrieveHandler
{
	/**
	 * Namespace-aware factory created in the constructor and used to build the empty response
	 * document.
	 */
	private DocumentBuilderFactory documentFactory = null;
	/**
	 * Endpoint looked up under "WSE" in classLoaded, so classLoaded must run before retrieve,
	 * which derives every per-series URL from it.
	 */
	private WSE ownWSE = null;
	
	@Override
	public void classLoaded() throws CodeSystemException
	{
		super.classLoaded();
		this.ownWSE = this.handler().filter().wsEndoint("WSE");
	}
	
	public XDSIAsyncSeriesBySeriesHandler()
	{
		this.documentFactory = DocumentBuilderFactory.newInstance();
		this.documentFactory.setNamespaceAware(true);
	}
	
	private String getContentType(SOAPMessage response_message)
	{
	   // Joins all Content-Type values with ";", so values "a" and "b" give "a;b".
	   String[] headers = response_message.getMimeHeaders().getHeader("Content-Type");
	   StringBuffer header = new StringBuffer();
	   for ( int i = 0; i < headers.length; i++ )
	   {
	      header.append(headers[i]);
	      if ( i < headers.length - 1 ) {header.append(";");}
	   }
	   return header.toString();
	}
	
	@Override
	public HandlerTerminationCondition retrieve(XdsTransactionInstance trans) throws SException
	{
		trans.stl().debug("start XDSIAsyncSeriesBySeriesHandler.");
		// Replaced by the first study's UID once the empty response has been sent; it is the key
		// under which the import status is started.
		String styUID = "1";
		XdsRetrieveRqParser parser = trans.retrieveRequestParser();
		// Any other retrieve type fails here, before anything is written to the HTTP response.
		if (!parser.type().equals(XdsRetrieveRqParser.XdsRetrievType.RetrieveImagingDocumentSetRequest))
			 throw new SException(SExceptionInfoSoap.SoapActionNotSupported, "only support RetrieveImagingDocumentSetRequest - received:" + trans.data().soapActionRqStr(), this.handler().buildCfgHierarchyInfo());
		try
		{
				SusiSoapTransactionData transdata = trans.data();
				if (transdata.isAsync())
				{
					trans.stl().debug("it's an async-soap replyTo ["+ transdata.replyTo()  +"] -> do nothing !");
					return HandlerTerminationCondition.CONTINUE;
				}
				
				//answer the http request at once with an empty soap response, the series are retrieved afterwards
				transdata.httpRsp().setStatus(HttpURLConnection.HTTP_OK);
				Document rsp = XdsIDiffer.createResponseForEmptyResponse(documentFactory);
				trans.data().createSetSoapRsp(rsp.getDocumentElement(), trans.stl(), new ArrayList());
				
				// The Content-Type is read from the message's MIME headers, then adjusted below;
				// when empty, a SOAP 1.2 type carrying the response action is built instead.
				String contenType = getContentType(transdata.soapRspMessage());
				ByteArrayOutputStream  baout = new ByteArrayOutputStream();
				transdata.soapRspMessage().writeTo(baout);
				
				byte[] tmpbb =  baout.toByteArray();
				// Only the exact spelling "Multipart/Related" is lowercased.
				if (contenType != null) contenType = contenType.replace("Multipart/Related", "multipart/related");
				if (contenType.equals(""))
				{
					contenType = "application/soap+xml;action=\""+transdata.soapAction().rspAction()+"\";charset=utf-8";
					transdata.httpRsp().addHeader("Content-Type", contenType);
				}else  transdata.httpRsp().addHeader("Content-Type", contenType);
				 
				
				// The body is the serialized message followed by CRLF; closing the stream
				// completes the HTTP answer, so the caller does not wait for the series retrieval
				// below.
				transdata.httpRsp().getOutputStream().write(tmpbb);
				transdata.httpRsp().getOutputStream().write("\r\n".getBytes());
				transdata.httpRsp().getOutputStream().close();
				
				// The response has already been written by hand, so the stored message is cleared
				// and the transaction is marked as having an empty SOAP response.
				transdata.soapRspMessage(null);
				trans.data().setEmptySoapResponse(true);
				trans.data().cachedObjects().put("XDSI_LOAD_ASYNC_HANDLER", "1");
				
				// The destination AET both names the import status and becomes the last path
				// segment of each forwarded request's URL.
				String destinationAET = trans.data().contextExt();
				int imgCnt = XDSICMoveHandler._getImageCount(trans);
				// The status covers the whole request but is keyed only by the first study, even
				// when several studies are listed.
				styUID = parser.studies().get(0).studyInstanceUID();
				StatusInfo.StatusData sdata = StatusInfo.getInstance().startImportTransaction(styUID, destinationAET , imgCnt, trans);
				
				Vector<String> seriesV = new Vector<String>();
				for(XdsIStudyItem study : parser.studies())
				{
					trans.stl().addIndexIDs(study.studyInstanceUID());
					for(XdsISeriesItem series: study.series())
					{
						String reqS = XdsIDiffer.createSeriesRetrieveRequest(study.studyInstanceUID(), series ,parser.transferSyntaxUIDList(), trans.stl());
						//forward the request for the series to the own endpoint of the destination AET
						WSEWrapped myWSE = new WSEWrapped(this.ownWSE, this.ownWSE.url() + "/" +destinationAET);
						// A failing series is logged and skipped, and its instances count as failed
						// imports.
						try
						{
							// The series UID is also passed as the orderid request header.
							_retrieveOwn(trans, myWSE, reqS, series.seriesInstanceUID());
							seriesV.add(series.seriesInstanceUID());
							// Counts kept under the series UID are added to the study totals; for
							// example, 10 imported and 2 failed raise the totals by 10 and 2.
							StatusInfo.StatusData reqsData = StatusInfo.getInstance().getStatusData(series.seriesInstanceUID());
							trans.stl().info("series ["+series.seriesInstanceUID()+"] finished with status ["+reqsData.toString()+"]" );
							sdata.imageImport = sdata.imageImport + reqsData.imageImport;
							sdata.failedImageImport = sdata.failedImageImport + reqsData.failedImageImport;
						}catch (Exception e) {trans.stl().warn(e.getMessage(), e); sdata.addPlusFailedImageImport(series.items().size());}
					}
				}
				trans.stl().info("Import finished with status ["+sdata.toString()+"]" );
		}catch (Exception e)
		{
			// Failures outside the per-series try, such as while writing the response, mark the
			// import as failed; the handler still returns CONTINUE.
			trans.stl().error(e);
			StatusInfo.getInstance().stopFailedTransaction(this.getName(),  "Import from Elga failed." , trans);
		}
		return HandlerTerminationCondition.CONTINUE;
	}

	/**
	 * Posts one series request to mywse and reads the reply to its end, discarding the content. It
	 * edits the transaction's own request message in place, so each call starts from the message
	 * as the previous call left it.
	 */
	public void _retrieveOwn(XdsTransactionInstance trans, WSE mywse, String requestBody , String orderid) throws SException
	{
		InputStream dcmDataIn = null;
		HttpURLConnection connection = null;
		SusiHttpClientStream httpClient = null;
		try
		{
			trans.stl().info("start from own HomeCommunity");
			SOAPMessage request = trans.data().soapRqMessage();
			
			// The + appends the character "1" to the text, so repeated calls turn "id" into "id1"
			// and then "id11".
			Element e = STLSoapUtil.getSingleElem("http://www.w3.org/2005/08/addressing", "MessageID", request.getSOAPHeader(), true , true);
			e.setTextContent(e.getTextContent()+1);

			SOAPBody body = request.getSOAPBody();
			// Only the first RetrieveImagingDocumentSetRequest in the body is removed; the parsed
			// series request is then added as new body content.
			NodeList nl = body.getElementsByTagNameNS("urn:ihe:rad:xdsi-b:2009", "RetrieveImagingDocumentSetRequest");
			Element el = (Element)nl.item(0);
			Element parent = (Element)el.getParentNode();
			parent.removeChild(el);
			
			XmlReader reader = new XmlReader();
			Document doc = reader.read(requestBody);
			body.addDocument(doc);

			// The same serialized bytes are logged and sent as the HTTP body.
			ByteArrayOutputStream  baout = new ByteArrayOutputStream();
			request.writeTo(baout);
			byte[] tmpbb =  baout.toByteArray();
			trans.stl().addContent(STLLevel.INFO, new STLContentByteArray(tmpbb, "SOAPRequest"));
			 
			MimeHeaders headers = request.getMimeHeaders();
			Map<String,String> httpRqHeaders = new HashMap<String,String>();
			// Copies the SOAP MIME headers into HTTP headers; for a repeated name only the last
			// value is kept.
			Iterator<MimeHeader> it = headers.getAllHeaders();
			while (it.hasNext())
			{
				MimeHeader h = it.next();
				httpRqHeaders.put(h.getName(), h.getValue());
			}
			// Each call gets fresh random contextID and STLID values.
			httpRqHeaders.put("contextID", UUID.randomUUID().toString());
			httpRqHeaders.put("STLID", UUID.randomUUID().toString());
			httpRqHeaders.put("orderid", orderid);
						
			trans.stl().info("_get httpRqHeaders: "+httpRqHeaders+" for ["+mywse+"]");
			httpClient = new SusiHttpClientStream(mywse, trans.stl(), "XdsISourceRetrieve", null, httpRqHeaders, false);
			trans.stl().debug("retrieve image URL :"+mywse);
			connection =  httpClient.connect(mywse, SusiHttpClientStream.HttpMethod.POST, null);
			// process sends the bytes and returns the response stream; reading it to its end makes
			// the call wait until the remote side has finished.
			dcmDataIn = httpClient.process(tmpbb);
						
			trans.stl().debug("responseHeaders:"+ httpClient.getHttpRspHeaders() );
			//drain the response stream
			while (dcmDataIn.read() != -1)
			{}
		}catch (Exception e)
		{
			trans.stl().error(e);
			// Any failure is wrapped as SoapProcessingFailed, which retrieve catches per series,
			// counting that series' items as failed.
			throw new SException(SExceptionInfoSoap.SoapProcessingFailed,"Can't send request to elga. " + e.getMessage(), e);
		}
		finally{
			trans.stl().info("close http-conn Input ["+(dcmDataIn != null)+"]");
			// The stream and the connection are closed separately, and close errors are only
			// printed, so a failed close does not replace the outcome of the try block.
			if (dcmDataIn != null)
			{
				try	{ dcmDataIn.close(); } catch (IOException e) {	e.printStackTrace();}
			}
			trans.stl().info("close http-conn ["+(connection != null)+"]");
			if (connection != null)
			{
				try	{connection.disconnect();} catch (Exception e)	{	e.printStackTrace();}
			}
		}
		trans.stl().info("******* FINISHED own 'Asyn-MoveSeriesBySeries.");
	}
	
}
