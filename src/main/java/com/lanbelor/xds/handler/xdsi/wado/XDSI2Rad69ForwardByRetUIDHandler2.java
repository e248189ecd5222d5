/*
 * Handles XDS-I RetrieveImagingDocumentSet requests by relaying the unchanged SOAP request to a
 * Rad69 endpoint chosen by repository UID, then streaming that endpoint's HTTP status, headers and
 * body back to the client. classLoaded builds the repository-to-endpoint map from the handler's
 * child WSE entries. retrieve validates the request type and picks a repository UID. _forwardRad69
 * serialises the request, posts it and copies the reply.
 */
package com.lanbelor.xds.handler.xdsi.wado;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.http.SusiHttpClientStream;
import com.lanbelor.translog.log.obj.STLContentByteArray;
import com.lanbelor.xds.handler.XdsRetrieveHandler;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.obj.XdsISeriesItem;
import com.lanbelor.xds.parser.obj.XdsIStudyItem;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.soap.MimeHeader;
import javax.xml.soap.SOAPMessage;

import org.dcm4che3.util.StreamUtils;

public class XDSI2Rad69ForwardByRetUIDHandler2 extends XdsRetrieveHandler implements xdsiWado{

	/**
	 * repository uid (WSE key) -> Rad69 endpoint
	 */
	private HashMap<String, WSE> rad69Map = new HashMap<String, WSE>();
	
	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		List<WSE> list = new IteratorCOBImpl(WSE.class, handler().getChilds()).getList();
		for (WSE wse : list) {
			rad69Map.put(wse.getWseKey(), wse);
		}		
	}
	
	private int StreamUtilsCopyBufferSize = 16 * 1024;
	private void _forwardRad69(XdsTransactionInstance trans, String repuid) throws SException {
		
		WSE rad69WSE = rad69Map.get(repuid);
		if(rad69WSE==null){
			throw new SException(
					SExceptionInfoXDS.IHE_XDSUnknownRepositoryId, 
					"Unknown RepositoryUid ["+repuid+"]", handler().buildCfgHierarchyInfo());
		}
		
		// The SOAP request is serialised once into memory so the same bytes can be logged and
		// posted.
		ByteArrayOutputStream baout = new ByteArrayOutputStream();
		SOAPMessage soapreq = trans.data().soapRqMessage();
		try {
			soapreq.writeTo(baout);
		} catch(Exception e){
			throw new SException(
					SExceptionInfoSoap.ErrorWhileDispatchingHttpRequest, 
					e.getMessage(), handler().buildCfgHierarchyInfo());
		}
		byte[] tmpbb = baout.toByteArray();
		trans.stl().addRequestContent(new STLContentByteArray(tmpbb,"rad69request"));
		Map<String, String> headers = new HashMap<String, String>();
        Iterator<MimeHeader> it = soapreq.getMimeHeaders().getAllHeaders();
        while(it.hasNext())
        {
            MimeHeader h = it.next();
            headers.put(h.getName(), h.getValue());
        }
        trans.stl().info("request headers: " + headers);
		SusiHttpClientStream httpClient = new SusiHttpClientStream(rad69WSE, trans.stl(), "XdsISourceRetrieve", null, headers, false);
		httpClient.connect(rad69WSE, SusiHttpClientStream.HttpMethod.POST);
		trans.stl().info("start sending request  ");
		InputStream rad69In = httpClient.process(tmpbb);
		// The SOAP response is marked empty and cleared because the body is streamed directly from
		// the Rad69 reply instead.
		trans.data().setEmptySoapResponse(true);
		trans.data().soapRspMessage(null);
		Map<String, List<String>> rspHeaderMap = httpClient.getHttpRspHeaders();
		trans.stl().info("responded headers ["+rspHeaderMap+"]");
		for (Map.Entry<String, List<String>> entry : rspHeaderMap.entrySet()) {
			String key = entry.getKey();
			if(key==null){
				// Entries with a null key carry no header name and are skipped; for other headers,
				// only the first value is copied.
				continue;
			}
			List<String> val = entry.getValue();
			if(val!=null && val.size()>0){
				trans.data().httpRsp().addHeader(key, val.get(0));
			}
		}
		OutputStream servletOut = null;
		try{
			trans.stl().info("rad69 response status ["+httpClient.lastHttpRspStatus()+"]");				
			trans.data().httpRsp().setStatus(httpClient.lastHttpRspStatus());
			servletOut = trans.data().httpRsp().getOutputStream();
			StreamUtils.copy(rad69In, servletOut , new byte[StreamUtilsCopyBufferSize]);
		} catch(Exception e){
			throw new SException(
					SExceptionInfoSoap.ErrorWhileDispatchingHttpRequest, 
					e.getMessage(), handler().buildCfgHierarchyInfo());			
		} finally {
			// Both streams are closed even after a copy failure, and close errors are only
			// printed, so the original SException still propagates.
			trans.stl().info("now close servletOut and rad69In");
			if(servletOut!=null){
				try {
					servletOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
			if(rad69In!=null){
				try {
					rad69In.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	@Override
	public HandlerTerminationCondition retrieve(XdsTransactionInstance trans)
			throws SException {
		trans.stl().debug(handler().buildCfgHierarchyInfo()+" start to retrieve DICOM images using Rad69.");
		XdsRetrieveRqParser parser = trans.retrieveRequestParser();
		if(!parser.type().equals(XdsRetrieveRqParser.XdsRetrievType.RetrieveImagingDocumentSetRequest)){
			throw new SException(
					SExceptionInfoSoap.SoapActionNotSupported, 
					"only support RetrieveImagingDocumentSetRequest - received:"+trans.data().soapActionRqStr(), handler().buildCfgHierarchyInfo());
		}
		String repuid = null;
		// Each study UID is added to the log index. The break only leaves the item loop, so repuid
		// ends up as the first item's repository UID in the last series that has items. Items in
		// other repositories are not consulted.
		for (XdsIStudyItem study : parser.studies()) {
			trans.stl().addIndexIDs(study.studyInstanceUID());
			for (XdsISeriesItem series : study.series()) {
				for (Iterator iterator = series.items().iterator(); iterator
						.hasNext();) {
					XdsRetrieveItem item = (XdsRetrieveItem) iterator.next();
					repuid = item.repoUid();
					break;
				}
			}
		}
		// A request with no items, or only blank repository UIDs, fails here before any connection
		// is made.
		if(repuid==null || repuid.trim().length()==0){
			throw new SException(
					SExceptionInfoXDS.MissingRepositoryUid, 
					"Missing RepositoryUid ["+repuid+"]", handler().buildCfgHierarchyInfo());
		}
		_forwardRad69(trans, repuid);
		return HandlerTerminationCondition.CONTINUE;
	}

}
