/*
 * Intercepts DICOMweb WADO-RS retrievals and serves them from a local DICOM cache or from the
 * upstream ELGA WADO-RS endpoint. classLoaded reads the endpoints and flags once, and execute then
 * handles each request. execute parses the study, series and instance UIDs from the URL, asks
 * ComputeDiff what the cache already holds, and picks one of three paths: proxy the upstream
 * response, fetch a native instance and store it into the cache (optionally streaming it to the
 * client at the same time), or proxy the cache's own WADO-RS. All output goes through
 * TraceOutputStream, which can mirror the bytes into a dump file and records the response size. An
 * optional C-MOVE to an AE title taken from the URL follows.
 */
package com.lanbelor.xds.handler.xdsi.handler;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.security.SSLConfig;
import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.resource.dcm.DcmEndpointImpl;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.susi.soap.MyMimeBodyPartInputStream;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLResponseSize;
import com.lanbelor.xds.handler.xdsi.dicom.CMoveSCU;
import com.lanbelor.xds.handler.xdsi.impl.ComputeDiff;
import com.lanbelor.xds.handler.xdsi.impl.DicomInstanceManibulator;
import com.lanbelor.xds.handler.xdsi.impl.LoadWadoRs;
import com.lanbelor.xds.handler.xdsi.impl.PatientIdentification;
import com.lanbelor.xds.handler.xdsi.impl.ReportInfo;
import com.lanbelor.xds.handler.xdsi.impl.StatusInfo;
import com.lanbelor.xds.handler.xdsi.impl.StoreInstanceDicom;
import com.lanbelor.xds.handler.xdsi.impl.StoreInstanceStow;
import com.lanbelor.xds.handler.xdsi.impl.SystemInfo;
import com.lanbelor.xds.handler.xdsi.impl.storeI;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.servlet.http.HttpServletRequest;

import org.dcm4che3.util.StreamUtils;

public class XDSIInterceptWadoRSStreamHandler extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance>{
	
	/**
	 * Upstream and cache endpoints are read in classLoaded; stowWSE and storeDcme are alternative
	 * store targets, and quidoWSE and cfindDcme are alternative query targets for ComputeDiff.
	 */
	private WSE stowWSE; 
	private WSE elgaWadoRsWSE; 
	private WSE quidoWSE; 
	private WSE wadorsWSE; 
	/**
	 * When true, every byte sent to the client is also written to a new file in dumpElgaSoapDir.
	 */
	private boolean dumpElgaSoap=false;
	private String dumpElgaSoapDir=null;
	private boolean checkPatientID=false;
	private boolean changePatientID=false;
	private boolean isMoveAET=false;
	private boolean useBase64Assertion=false;
	/**
	 * Prefix in the request URL after which the WADO-RS path that is forwarded upstream begins;
	 * defaults to "/rs".
	 */
	private String apiPath="";
	private boolean loadEverythingFromElga=false;
	private DcmEndpointImpl storeDcme=null; 
	private DcmEndpointImpl cfindDcme=null; 
	private DcmEndpointImpl moveDcme=null; 
	/**
	 * Fails loading when elgaWadoRsWSE is absent, when neither a STOW endpoint nor a C-STORE
	 * endpoint is configured, when neither a QIDO endpoint nor a C-FIND endpoint is configured, or
	 * when dumping is on and the dump directory does not exist. moveDcme stays optional, and
	 * C-MOVE is skipped when it is null.
	 */
	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		stowWSE= (WSE) _getCfgValue("stowWSE"); 
		elgaWadoRsWSE= (WSE) _getCfgValue("elgaWadoRsWSE"); 
		quidoWSE=(WSE) _getCfgValue("quidoWSE");
		if(elgaWadoRsWSE==null){
			throw new CodeSystemException("WSE CfgEntry for key ["+"elgaWadoRsWSE"+"] doesn't exist."); 			
		}
		
		wadorsWSE=handler().filter().wsEndoint("wadorsWSE");
		checkPatientID=handler().getAttrValBool("checkPatientID",false);
		changePatientID=handler().getAttrValBool("changePatientID",false);
		useBase64Assertion=handler().getAttrValBool("useBase64Assertion",true);
		isMoveAET=handler().getAttrValBool("isMoveAET",false);
		dumpElgaSoap=handler().getAttrValBool("dumpElgaSoap",false);
		if(dumpElgaSoap){
			 dumpElgaSoapDir=handler().getAttrValNotNull("dumpElgaSoapDir");
			 File tmpF = new File(dumpElgaSoapDir);
			 if(!tmpF.exists()){
				 throw new CodeSystemException("dumpElgaSoapDir ["+this.dumpElgaSoapDir+"] doesn't exist.");
			 }
		}
		storeDcme=(DcmEndpointImpl) _getCfgValue("cstoreSCP");
		cfindDcme=(DcmEndpointImpl) _getCfgValue("cfindSCP"); 
		
		if(stowWSE==null && storeDcme==null){
			throw new CodeSystemException("There must be ether a <"+WSE.class.getSimpleName()+" key='"+"stowWSE"+"' or  a <"+"DcmEndpoint"+" key='"+"ctoreSCP"+"' configured.");
		}
		if(quidoWSE==null && cfindDcme==null){
			throw new CodeSystemException("There must be ether a <"+WSE.class.getSimpleName()+" key='"+"quidoWSE"+"' or  a <"+"DcmEndpoint"+" key='"+"cfindSCP"+"' configured.");
		}
		loadEverythingFromElga=handler().getAttrValBool("loadEverythingFromElga",false);
		apiPath=handler().getAttrVal("apiPath", "/rs"); 
		moveDcme= (DcmEndpointImpl) _getCfgValue("cmoveSCP"); 
	}
	/**
	 * Treats a missing code item and an inactive one alike by returning null, so callers see only
	 * null or an active item.
	 */
	protected Object _getCfgValue(String key) throws CodeSystemException{
		boolean ciExists=handler().ciExists(key); 
		if(!ciExists){
			return null;
		}
		CodeItem item = handler().getCI(key);
		if(!item.isActive()){
			return null; 
		}
		return item; 
	}
	/**
	 * Returns the path segment that follows pattern, up to the next '/' or the end of the string.
	 * For example, "/studies/" on ".../studies/1.2/series/3.4" gives "1.2", and "/instances/" on
	 * ".../instances/5.6/frames/1" gives "5.6"; it returns null when pattern is absent.
	 */
	private String _getUID(String source, String pattern){
		int index=source.indexOf(pattern); 
		if(index==-1){
			return null; 
		}
		index+=pattern.length(); 
		String dest=source.substring(index);
		System.out.println("dest:"+dest);
		index=dest.indexOf("/"); 
		if(index!=-1){
			dest=dest.substring(0, index); 
		}else{
			dest=dest.substring(0); 
		}
		return dest; 
	}
	/**
	 * Returns true only when every non-empty Accept header, lowercased, equals exactly
	 * "multipart/related; type=application/dicom", and also when the request has no Accept header
	 * at all. Any extra parameter, such as a transfer-syntax, makes it false, and so does any
	 * exception.
	 */
	private boolean _checkAcceptHeader(HttpServletRequest req, STL stl){
		try {
	        Enumeration<String> headers = req.getHeaders("Accept");
	        while (headers != null && headers.hasMoreElements()) {
	        	String h= headers.nextElement(); 
	        	stl.info("Accept.headers ["+h+"]");
	            if(h==null || h.length()==0){continue;}
	            else if(!"multipart/related; type=application/dicom".equals(h.toLowerCase())){
	            	stl.info("Accept.headers ["+h+"] not equal to ["+"multipart/related; type=application/dicom"+"] -> return false.");
	            	return false;
	            }
	        }
	        stl.info("It's an native dicom request. ["+headers+"] -> return true.");
	        return true;
		} catch (Exception e) {
			stl.warn(e);
			e.printStackTrace();
			stl.info("Can't check Accept-Headers -> return false.");
			return false;
		}
	}
	/**
	 * Errors in the main flow are logged and answered with status 524 and the exception message.
	 * The handler always returns CONTINUE, and the finally block closes the response stream
	 * whether or not the request succeeded.
	 */
	@Override
	public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans)
			throws SException {
		new SystemInfo().memInfo();
		TraceOutputStream responseOutput=null;
		String moveDestinationAET=null;
		try {
			FileOutputStream fout = null;
			if(this.dumpElgaSoap){
				String fname=UUID.randomUUID().toString()+".rsp.http"; 
				if(fname.indexOf(":")!=-1){
					fname=fname.replace(":", "_"); 
				}
				String tracefname=this.dumpElgaSoapDir+File.separatorChar+
						fname;
				trans.stl().info("write Client-Response to Trace-File ["+tracefname+"]");
				fout = new FileOutputStream(new File(tracefname));
			}
			
			String reqUrl=trans.data().httpRqContent().getRequestURL(); 
			// Plain substring tests on the lowercased URL classify the request, and an Accept of
			// application/octet-stream also counts as bulk data.
			boolean isRendered= reqUrl.toLowerCase().indexOf("/rendered")!=-1; 
			boolean isMetadata=reqUrl.toLowerCase().indexOf("/metadata")!=-1;
			boolean isBulkdata=reqUrl.toLowerCase().indexOf("/bulkdata")!=-1;
			if(!isBulkdata){
				String accept=trans.data().httpRq().getHeader("Accept");
				if(accept!=null && accept.indexOf("application/octet-stream")!=-1){
					isBulkdata=true; 
				}
			}
			
			int index=reqUrl.indexOf(this.apiPath); 
			if(index==-1){
				throw new Exception("Can't find '/studies' as part of the url.");
			}
			index+=this.apiPath.length();
			// Skips apiPath and the following character. For apiPath "/rs", ".../rs/studies/1.2"
			// gives "studies/1.2", the relative path passed to LoadWadoRs.
			String newRequestUrlPart=reqUrl.substring(index+1);
			System.out.println("reqUrl:"+reqUrl + " newRequestUrlPart:"+newRequestUrlPart );
			if(this.isMoveAET){
				 // The AE title is taken from the URL segment just before apiPath, starting at the
				 // last '/' in that prefix.
				 moveDestinationAET=reqUrl.substring(0, index);
				 index=moveDestinationAET.lastIndexOf("/");
				 moveDestinationAET=moveDestinationAET.substring(index);
				 trans.stl().info("moveDestinationAET ["+moveDestinationAET+"]");
			}
			String styUID=_getUID(reqUrl,"/studies/"); 
			String serUID=_getUID(reqUrl,"/series/");
			String sopUID=_getUID(reqUrl,"/instances/");
			// Requests other than metadata need all three UIDs, each at least two characters long.
			// Metadata requests may stop at study or series level.
			if(!isMetadata
				&&(styUID==null||styUID.length()<2
				||serUID==null||serUID.length()<2
				||sopUID==null||sopUID.length()<2)){
				throw new Exception("Missing one of styUID ["+styUID+"] or serUID ["+serUID+"] or sopUID ["+sopUID+"].");
			}
			
			ComputeDiff compDiff  = null; 
			 if(this.quidoWSE!=null){
				 compDiff=new ComputeDiff(trans,this.quidoWSE); 
			}else{
				 compDiff=new ComputeDiff(trans,this.cfindDcme); 
			}
			 
			// With useBase64Assertion off this default is used, and stripping "Bearer " from it
			// leaves a single space as the assertion forwarded upstream.
			String base64AssertionS = "Bearer  ";
			 if(useBase64Assertion){
				 base64AssertionS=trans.data().httpRq().getHeader("Authorization"); 
				 if(base64AssertionS==null || !base64AssertionS.startsWith("Bearer ")){
					 throw new Exception("Authorization Value missing. ["+base64AssertionS+"]");
				 }
			 }
			 String base64Assertion=base64AssertionS.substring(("Bearer ").length());
			 
			 boolean sendParallelClient=false; 
			 if(_checkAcceptHeader(trans.data().httpRq(), trans.stl())){
				 sendParallelClient=true ; 
			 }
			
				
			 // An empty result is treated as "not in the cache". It drives the choice between
			 // loading from ELGA and loading from the cache below.
			 HashMap<String, ReportInfo> cacheFoundContainerH= compDiff.diff(this.loadEverythingFromElga, styUID, serUID, sopUID);
					
			
			final Enumeration<String> headerNames = trans.data().httpRq().getHeaderNames();
			// getHeader yields only the first value of each header name, so repeated headers reach
			// the upstream request as a single value.
			final Map<String, String> headers = Collections.list(headerNames).stream()
			     .collect(Collectors.toMap(h -> h, trans.data().httpRq()::getHeader));
			
			
			final Enumeration<String> paramNames = trans.data().httpRq().getParameterNames();
			final Map<String, String> params = Collections.list(paramNames).stream()
			     .collect(Collectors.toMap(h -> h, trans.data().httpRq()::getParameter));
			
			// the bearer assertion must not end up in the log
			Map<String, String> loggedHeaders = new HashMap<String, String>(headers);
			// Removing the header from a copy keeps the Authorization header in the map that is
			// forwarded upstream.
			loggedHeaders.keySet().removeIf(k -> "authorization".equalsIgnoreCase(k));
			
			trans.stl().info("cache found  ["+(cacheFoundContainerH.size()>0)+"] isRendered "+
					"["+isRendered+"] isMetadata ["+isMetadata+"] isBulkdata ["+isBulkdata+"] ");
			trans.stl().info("neRequestUrlPart ["+newRequestUrlPart+"]");
			trans.stl().info("requested params ["+params+"]");
			trans.stl().info("requested headers ["+loggedHeaders+"]");
			// Created only after all validation has passed, so early failures go through sendError
			// without anything having been written to the output stream.
			responseOutput= new TraceOutputStream(trans.data().httpRsp().getOutputStream(),fout,trans.stl());
			 // Uncached rendered, bulk or metadata requests are proxied from ELGA as they are. An
			 // uncached plain instance is fetched natively and stored into the cache. When the
			 // client did not ask for native DICOM, the instance is then read back from the
			 // cache's WADO-RS so that the client gets the format it negotiated.
			 if(cacheFoundContainerH.size()==0 && (isRendered||isBulkdata||isMetadata)){
				 trans.stl().info("Load From Elga and send response to client");
				_loadFrom(newRequestUrlPart,headers,base64Assertion,responseOutput,this.elgaWadoRsWSE,trans); 
			}else if(cacheFoundContainerH.size()==0){
				trans.stl().info("Load From Elga as Nativ Dicom Instance"+" and send response to dicom cache and client parallel ["+sendParallelClient+"]."); 
				_store2CacheAndLoadParallel(newRequestUrlPart,headers,styUID,serUID,sopUID,base64Assertion,responseOutput,this.elgaWadoRsWSE,sendParallelClient,
						compDiff,trans);
				if(!sendParallelClient){
					trans.stl().info("Load From dicom cache and send response to client");
					_loadFrom(newRequestUrlPart,headers,base64Assertion,responseOutput,this.wadorsWSE,trans); 
				}
			}else{
				trans.stl().info("Load From dicom cache and send response to client.");
				_loadFrom(newRequestUrlPart,headers,base64Assertion,responseOutput,this.wadorsWSE,trans); 
			}
			// The C-MOVE runs after the response has been written, and its failures are only
			// logged, so they never change the HTTP result.
			try{
				if(moveDestinationAET !=null && moveDcme!=null){
				
					CMoveSCU mscu=null; 
					if(!moveDcme.isSecure()){
						mscu = new CMoveSCU(moveDcme.getCallingAET(), moveDcme.getCalledAET()
								,moveDcme.host(),moveDcme.port(),null,null,null,null,false,null,trans.stl());
					}else{
						trans.stl().info("set security."); 
						SSLConfig sslConfig= moveDcme.sslConfig(SSLConfigType.Client);
						KeyManager[] keymanagers = sslConfig.keyStore().createKeyManagers(sslConfig.algorithm());
						 TrustManager[] trustmanagers = 
								 sslConfig.trustStore().createTrustManagers(sslConfig.algorithm());
						mscu = new CMoveSCU(moveDcme.getCallingAET(), moveDcme.getCalledAET()
								,moveDcme.host(),moveDcme.port()
								,sslConfig.cipherSuites(),sslConfig.tlsVersion(),keymanagers,trustmanagers,false,null,trans.stl());
					}
					// Moves just the single requested instance.
					List<String> sopL = new ArrayList<String>(); 
					sopL.add(sopUID);
					mscu.doCMove(moveDestinationAET, styUID, serUID, sopL, trans.stl(),StatusInfo.getInstance().getStatusData(styUID,trans));
				
				}
			}catch (Exception e) {
				trans.stl().warn(e);
			}
			

		}catch (Exception e) {
			
			 trans.stl().error(e);
			 try {
				trans.data().httpRsp().sendError(524, e.getMessage());
			} catch (Exception e2) {
				trans.stl().error(e2);
			}
		
			
		} finally {
			try {
				if(responseOutput!=null){
					responseOutput.close();
				}
			} catch (Exception e) {
				trans.stl().error(e);
			}
		}
		trans.stl().info("******* FINISHED 'Intercept.");
		return HandlerTerminationCondition.CONTINUE;
	}
	
	
	/**
	 * Proxies one WADO-RS call. Only the first value of each upstream response header is copied,
	 * and the status is set before the body is streamed in 16 KiB chunks. On failure it sends the
	 * loader's status as an error and rethrows, so execute's own error handling also runs. The
	 * loader is closed in every case.
	 */
	private void _loadFrom(String requestUrlPart, Map<String, String> httpRqHeaders,String base64Assertion,OutputStream servletOut, WSE inputWSE,
			SusiHttpTransactionInstance trans) throws Exception {
		LoadWadoRs loader = new LoadWadoRs(inputWSE);
		try {
			InputStream wadoin = loader.getResult(requestUrlPart, httpRqHeaders,base64Assertion,trans);
			Map<String, List<String>> rspHeaderMap= loader.getHttpRspHeaders(); 
			
			trans.stl().info("responded headers ["+rspHeaderMap+"]");
			for (Map.Entry<String, List<String>> entry : rspHeaderMap.entrySet()) {
				String key=entry.getKey();
				List<String> val = entry.getValue();
				if(val!=null && val.size()>0){
					trans.data().httpRsp().addHeader(key, val.get(0));
				}
				
			}
			trans.stl().info("response status [" + loader.getRspStatus()+"]");
			trans.data().httpRsp().setStatus(loader.getRspStatus());
			StreamUtils.copy(wadoin, servletOut, new byte[16384]);
			
		

		} catch (Exception e) {
			trans.stl().error(e);
			trans.data().httpRsp().sendError(loader.getRspStatus(), e.getMessage());
			throw e;
		} finally {
			loader.close(trans.stl());
		}
	}
	
	
	/**
	 * Fetches the instance as a multipart native DICOM response and parses it up to the series
	 * UID. It checks that the SOP and study UIDs match the requested ones, optionally rewrites the
	 * patient identification, and stores the result through C-STORE or STOW. When send2Client is
	 * true, the same part headers and every byte read by the store are written to the client,
	 * followed by the closing boundary.
	 */
	private void _store2CacheAndLoadParallel(String requestUrlPart, Map<String, String> httpRqHeaders,String styUID,String serUID,String sopUID ,
				String base64Assertion,OutputStream servletOut, WSE inputWSE,boolean send2Client,ComputeDiff compDiff,
			SusiHttpTransactionInstance trans) throws Exception {
		LoadWadoRs loader = new LoadWadoRs(inputWSE);
		try {
			
			InputStream wadoin =null;

			wadoin=loader.getNativResult( styUID, serUID,sopUID, base64Assertion, trans); 
			
			// Status and headers must be set before any body bytes reach servletOut, so this
			// happens before the part headers are written below.
			if(send2Client){
				Map<String, List<String>> rspHeaderMap= loader.getHttpRspHeaders(); 
			
				trans.stl().info("responded headers ["+rspHeaderMap+"]");
				for (Map.Entry<String, List<String>> entry : rspHeaderMap.entrySet()) {
					String key=entry.getKey();
					if(key==null){continue;}
					List<String> val = entry.getValue();
					if(val!=null && val.size()>0){
						trans.data().httpRsp().addHeader(key, val.get(0));
					}
						
				}
				trans.stl().info("response status [" + loader.getRspStatus()+"]");
				trans.data().httpRsp().setStatus(loader.getRspStatus());
			}
			

			String streaminBoundary = loader.getStreamingBoundary();
	        BufferedInputStream bin=new BufferedInputStream(wadoin);
	        int lwtmp=0; 
	        InternetHeaders  headers= null; 
	        // Reads header blocks until one is non-empty. The counter runs 1, 2, 3, 4 before the
	        // while test fails, so at most four blocks are read before giving up.
	        do{
	        lwtmp++; 
			headers= new InternetHeaders(bin);
			if(headers.getAllHeaders().hasMoreElements()){break;}
	        System.out.println("No headers found -> read again."); 
	        }while(lwtmp<=3);
			if(!headers.getAllHeaders().hasMoreElements()){
				throw new Exception("Can't read HTTP-Headers!");
			}
			trans.stl().info("streaminBoundary ["+streaminBoundary+"]");
	        String boundaryString  = "--"+streaminBoundary; 
	        // Restricts reading to the body of the first part, which ends at "--" followed by the
	        // boundary.
	        MyMimeBodyPartInputStream mimebin=new 	MyMimeBodyPartInputStream(bin,boundaryString.getBytes()) ;
	        
	     
	        List<String> loadElgaTransferSyntaxUIDList = new ArrayList<String>();
	        DicomInstanceManibulator manibulator = new DicomInstanceManibulator(loadElgaTransferSyntaxUIDList);
	        // Parse failures drain the rest of the part before rethrowing, so the shared stream is
	        // not left in the middle of the part.
	        try{
	        	 manibulator.parseInputDataTillSeriesUID(mimebin, trans.stl());
	        }catch (Exception e) {
	        	trans.stl().error(e);
	        	// drain the rest of the damaged part
	        	StreamUtils.copy(mimebin,new OutputStream() {		
					@Override
					public void write(int b) throws IOException {
					}
				});
	        	trans.stl().info("read till end of damaged attachment and and throw error:"+e.getMessage());
	        	throw e; 
	        }
	      //read Instance UID 
	        String dcmStyUID=manibulator.getStudyUID(mimebin,trans.stl()); 
	        String dcmSopUid=manibulator.getSOPInstanceUID(mimebin, trans.stl());
	        // A mismatch aborts the request before anything is stored, so an instance with other
	        // UIDs never enters the cache.
	        if(!sopUID.equals(dcmSopUid)){
	        	trans.stl().warn("The DicomObject SOPInstanceUID ["+dcmSopUid+"] has a different than the requested ["+sopUID+"] one.");
				throw new Exception("The DicomObject SOPInstanceUID ["+dcmSopUid+"] has a different than the requested ["+sopUID+"] one.");
	        }
	        if(!styUID.equals(dcmStyUID)){
	        	trans.stl().warn("The DicomObject stUID ["+dcmStyUID+"] has a different than the requested ["+styUID+"] one.");
	        	throw new Exception("The DicomObject stUID ["+dcmStyUID+"] has a different than the requested ["+styUID+"] one.");
	        }
	        
	        ComputeDiff.PatientData cachePatient= compDiff.getCachePatientID(dcmStyUID) ; 
	        if(checkPatientID && cachePatient!=null){
	        }
	        
	        // When the cache has no patient for the study, the original patient ID is first copied
	        // into the other-patient-ID sequence, and then the ID is replaced with one based on
	        // the study UID.
	        if(changePatientID){
	        	if( cachePatient==null){
	        		manibulator.copyPatID2OtherPatIdSeqeuence(mimebin,trans.stl());
	        	}
	        	new PatientIdentification().changePatientID2StyUIDandIssuser2Null(manibulator,mimebin,dcmStyUID,trans.stl());
	        }
	        manibulator.createAndSetStatusInfo(mimebin,trans,trans.stl());
	        // Re-sends the part headers read from upstream, one per line with CRLF endings. After
	        // the last one a blank line marks the start of the part body for the client.
	        if(send2Client){
	        	String responseContentID=null; 
				Enumeration i =headers.getAllHeaders(); 
				while(i.hasMoreElements()){
					
					Header mh= (Header) i.nextElement();
					trans.stl().info("responded InternetHeaders from forward"+ mh.getName()+" v:"+mh.getValue());
					if(mh.getName().trim().equalsIgnoreCase("Content-ID")){
						responseContentID=mh.getValue();	
					}
					String toWrite=mh.getName();
					// a line without a colon (the boundary) has itself as value
					if(mh.getValue()!=null && mh.getValue().length()>0 && !mh.getValue().equals(mh.getName())){
						toWrite=toWrite.concat(": "+mh.getValue());
					}		
					toWrite=toWrite.concat("\r\n");
					servletOut.write(toWrite.getBytes("UTF-8"));
					trans.stl().info("written InternetHeaders to client ["+ toWrite+"]");
				
					if(!i.hasMoreElements()){
						toWrite="\r\n";
						servletOut.write(toWrite.getBytes("UTF-8"));
						trans.stl().info("written end InternetHeaders Marker to client ["+ toWrite+"]");
					}
			
				}
		
	        	
			}
	        
	        
	        InputStream dicomInstanceInput= manibulator.getManupulatedDicomObjectAsStream(mimebin,trans.stl());
	       
	       storeI store=null;   
	      // A configured C-STORE endpoint takes precedence. STOW is used only when storeDcme is
	      // null, and classLoaded guarantees that one of the two exists.
	      if(this.storeDcme!=null){ 
	    	 store = new StoreInstanceDicom(storeDcme,manibulator.getDicomAttributesTillStyUID(mimebin, trans.stl())
	    			 ,manibulator.getTransferSyntax(bin,trans.stl()));
	      }else{
	    	  store = new StoreInstanceStow(this.stowWSE); 
	      }
	      ReportInfo rpinfo = new ReportInfo(styUID, serUID, sopUID, null, null);
	      
	      // when sending in parallel, every byte stored is also copied to the client
	      InputStream elgaIn=dicomInstanceInput; 
	      // When sending in parallel, the client receives exactly the bytes the store consumes.
	      // Anything the store leaves unread is never forwarded.
	      if(send2Client){
	    	  elgaIn = new MyInputOutStream(servletOut, dicomInstanceInput); 
	      }
	      store.store(elgaIn, streaminBoundary, "application/dicom",rpinfo, trans.stl());
	      
	      if(send2Client){
		      // Closes the multipart body for the client with the same boundary that upstream
		      // used.
		      String endBoundary = "\r\n--"+streaminBoundary+"--";
		      trans.stl().info("Write end boundary ["+endBoundary+"]");
		      servletOut.write(endBoundary.getBytes("UTF-8"));
	      }
		} catch (Exception e) {
			trans.stl().error(e);
			// Error status is sent to the client only when this method was responsible for the
			// client response. Otherwise execute handles it.
			if(send2Client){
				trans.data().httpRsp().sendError(loader.getRspStatus(), e.getMessage());
			}
			throw e;
		} finally {
			loader.close(trans.stl());
		}
	}
	
	/**
	 * Tees a stream: each byte read is also written to mout. Only read() is overridden, so the
	 * InputStream default bulk reads go through it one byte at a time, and every byte returned is
	 * also copied.
	 */
	private class MyInputOutStream extends InputStream{
		OutputStream mout = null; 
		InputStream mbin=null; 
		public MyInputOutStream(OutputStream mout, InputStream mbin){
			this.mout=mout;
			this.mbin=mbin; 
		}
		@Override
		public int read() throws IOException {
			int x = mbin.read();
			if(x!=-1){
				mout.write(x);
			}
			return x;
		}
		
	}
	
	/**
	 * Writes each byte to the optional trace file first and then to the client, counting only
	 * bytes sent to out1. Array writes go through the OutputStream default, which calls write(int)
	 * for each byte.
	 */
	private class TraceOutputStream extends OutputStream{
		private OutputStream out1=null; 
		private OutputStream out2=null; 
		private STL stl = null; 
		private long writtenLen =0; 
		public TraceOutputStream(OutputStream out1,OutputStream out2, STL stl) {
			this.out1=out1;
			this.out2=out2;
			this.stl=stl; 
		}
		@Override
		public void write(int b) throws IOException {
			if(this.out2!=null){
				this.out2.write(b);
			}
			
			this.out1.write(b);
			this.writtenLen++; 
			
		}
		@Override
		public void close() throws IOException {
			// Records the byte count as the response size in the transaction log before closing
			// the client stream and, when present, the trace file.
			super.close();
			if(this.stl!=null){
				this.stl.setRspSize(new STLResponseSize(this.writtenLen));
				this.stl.info(this.writtenLen+" Bytes written and connection closed.");
			}
			if(this.out1!=null){
				this.out1.close(); 
			}
			if(this.out2!=null){
				this.out2.close(); 
			}
		}
	}

}
