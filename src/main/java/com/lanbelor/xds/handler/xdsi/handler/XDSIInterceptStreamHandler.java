/*
 * Answers an imaging document-set retrieve by splitting the requested study between a local cache
 * and a remote source, then streaming one combined multipart response. classLoaded reads the
 * endpoints and switches once, and retrieve checks a cached flag before handing off to
 * _retrieveElga. That method asks XdsIDiffer which instances the cache already holds and requests
 * the rest from the elgaWSE endpoint. It extends the returned SOAP envelope with the cached
 * instances and writes it. It then relays each remote DICOM part after rewriting its UIDs and
 * patient data and storing it to the cache, and finally appends the cached instances through
 * _readFromCache. Output goes either to the servlet response or, for asynchronous requests, to an
 * HTTP POST opened by _getOutputStream, with TraceOutputStream copying every byte to an optional
 * dump file.
 */
package com.lanbelor.xds.handler.xdsi.handler;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoDCM;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.susi.core.resource.dcm.DcmEndpointImpl;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.http.SusiHttpClient;
import com.lanbelor.susi.soap.MyMimeBodyPartInputStream;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentByteArray;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLResponseSize;
import com.lanbelor.xds.handler.xdsi.dicom.sr.SrRenderer;
import com.lanbelor.xds.handler.xdsi.impl.ComputeDiff;
import com.lanbelor.xds.handler.xdsi.impl.DicomInstanceManibulator;
import com.lanbelor.xds.handler.xdsi.impl.LoadDiffFromElgaStream;
import com.lanbelor.xds.handler.xdsi.impl.LoadFromCacheRenderd;
import com.lanbelor.xds.handler.xdsi.impl.LoadFromCacheWado;
import com.lanbelor.xds.handler.xdsi.impl.PatientIdentification;
import com.lanbelor.xds.handler.xdsi.impl.PatientUpdateHL7;
import com.lanbelor.xds.handler.xdsi.impl.ReportInfo;
import com.lanbelor.xds.handler.xdsi.impl.StatusInfo;
import com.lanbelor.xds.handler.xdsi.impl.StoreInstanceDicom;
import com.lanbelor.xds.handler.xdsi.impl.StoreInstanceStow;
import com.lanbelor.xds.handler.xdsi.impl.XdsIDiffer;
import com.lanbelor.xds.handler.xdsi.impl.storeI;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.obj.XdsIStudyItem;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.Header;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import org.dcm4che3.util.StreamUtils;
import org.w3c.dom.Document;

public class XDSIInterceptStreamHandler extends XDSICMoveHandler 
{
	/**
	 * Namespace-aware factory built once in the constructor and passed to
	 * extendRspWithCacheSopUIDs when the remote response is turned into a DOM document.
	 */
	private DocumentBuilderFactory documentFactory=null;
	
	/**
	 * Used by _readFromCache for native and SR-rendered loads, while wadorsWSE serves the rendered
	 * (JPEG) loads.
	 */
	private WSE wadoWSE;
	private WSE stowWSE;
	private WSE elgaWSE;
	private WSE quidoWSE;
	private WSE wadorsWSE;

	/**
	 * When true, everything written to the client is also copied to a file named after the message
	 * ID inside dumpElgaSoapDir.
	 */
	private boolean	 dumpElgaSoap=false;
	private String   dumpElgaSoapDir=null;
	
	private boolean checkPatientID=false;
	/**
	 * When true, each relayed instance goes through copyPatID2OtherPatIdSeqeuence and
	 * PatientIdentification before it is stored and sent.
	 */
	private boolean changePatientID=true;
	/**
	 * When true, setUIDs rewrites each remote instance's study, series and SOP UIDs to those of
	 * the ReportInfo matched by its Content-ID, before the UID checks run.
	 */
	private boolean changeUIDS=true;
	private boolean loadEverythingFromElga=false;
	
	/**
	 * A configured C-STORE endpoint takes precedence over stowWSE, and cfindDcme is only queried
	 * when quidoWSE is absent.
	 */
	private DcmEndpointImpl storeDcme=null;
	private DcmEndpointImpl cfindDcme=null;
	
	/**
	 * HL7 demographic updates run only when a host is set and the port is above zero, so the
	 * default of -1 turns them off.
	 */
	private String hl7Host=null;
	private int    hl7Port=-1;
	
	/**
	 * SR rendering needs this switch plus both workkDir and pgrNamePath, as checked in
	 * _isSRRenderedActive.
	 */
	private boolean isSrRenderActive=false;
	private String  workkDir=null;
	private String  pgrNamePath=null;
	/**
	 * Size of the copy buffer allocated for each StreamUtils.copy in _readFromCache, overridable
	 * through the streamUtilsCopyBufferSize attribute.
	 */
	private int StreamUtilsCopyBufferSize=16384;
	
	/**
	 * Reads all configuration after the parent has loaded and throws CodeSystemException when a
	 * required endpoint is missing, so a misconfigured handler fails at load time rather than
	 * during a request.
	 */
	public void classLoaded() throws CodeSystemException 
	{
        super.classLoaded();

        isSrRenderActive=handler().getAttrValBool("isSrRenderActive", false);
        workkDir=handler().getAttrVal("workkDir", null);
        pgrNamePath=handler().getAttrVal("pgrNamePath", null);
		
		// _getCfgValue yields null for both a missing and an inactive entry, so an inactive entry
		// counts as not configured.
		stowWSE  =(WSE) _getCfgValue("stowWSE");
		elgaWSE  =(WSE) _getCfgValue("elgaWSE");
		wadoWSE  =(WSE) _getCfgValue("wadoWSE");
		quidoWSE =(WSE) _getCfgValue("quidoWSE");
		
		if (elgaWSE==null)
			throw new CodeSystemException("WSE CfgEntry for key ["+elgaWSE+"] doesn't exist.");
		if (wadoWSE==null)
			throw new CodeSystemException("WSE CfgEntry for key ["+elgaWSE+"] doesn't exist.");
	
		// Resolved through the filter rather than _getCfgValue and not checked here; only the
		// rendered cache branch uses it.
		wadorsWSE = handler().filter().wsEndoint("wadorsWSE");
		
		checkPatientID = handler().getAttrValBool("checkPatientID", false);
		changePatientID= handler().getAttrValBool("changePatientID", true);
		
		dumpElgaSoap = handler().getAttrValBool("dumpElgaSoap", false);
		if (dumpElgaSoap)
		{
			// The directory must already exist; it is never created, and a missing one stops the
			// load.
			dumpElgaSoapDir = handler().getAttrValNotNull("dumpElgaSoapDir");
			File tmpF = new File(dumpElgaSoapDir);
			if (!tmpF.exists()) throw new CodeSystemException("dumpElgaSoapDir ["+dumpElgaSoapDir+"] doesn't exist.");
		}
		
		// we have to check for Dcm-Destinations.
		storeDcme=(DcmEndpointImpl) _getCfgValue("cstoreSCP");
		cfindDcme=(DcmEndpointImpl) _getCfgValue("cfindSCP");
		
		// At least one store target and at least one query target are required, because every
		// request both queries the cache and stores remote instances into it.
		if (stowWSE==null && storeDcme==null) 
			throw new CodeSystemException("There must be ether a <WSE key='stowWSE' " +
					                             "or  a <DcmEndpoint key='ctoreSCP' configured.");
		if (quidoWSE==null && cfindDcme==null) 
			throw new CodeSystemException("There must be ether a <WSE key='quidoWSE' " +
										"or  a <DcmEndpoint key='cfindSCP' configured.");
		
		loadEverythingFromElga= handler().getAttrValBool("loadEverythingFromElga", false);

		// The attribute is spelled in lower camel case while the field starts with a capital
		// letter.
		StreamUtilsCopyBufferSize = handler().getAttrValInt("streamUtilsCopyBufferSize", 16384);
		
		hl7Host =  handler().getAttrVal("hl7Node", null);
		hl7Port =  handler().getAttrValInt("hl7Port", -1);
		changeUIDS = handler().getAttrValBool("changeUIDS",true);
	}
	
	/**
	 * Returns the code item itself and leaves the cast to WSE or DcmEndpointImpl to the caller, so
	 * an entry of another type fails with ClassCastException at that cast.
	 */
	protected Object _getCfgValue(String key) throws CodeSystemException
	{
		boolean  ciExists=handler().ciExists(key);
		if (!ciExists) return null;
		CodeItem codeItem = (CodeItem) handler().getCI(key);
		if (!codeItem.isActive()) return null;
		Object objectToParse=codeItem;
		return objectToParse;
	}
	
	/**
	 * The namespace-aware setting matters because the response document is handled with namespaced
	 * SOAP and XDS elements.
	 */
	public XDSIInterceptStreamHandler() 
	{
		documentFactory = DocumentBuilderFactory.newInstance();
		documentFactory.setNamespaceAware(true); 
	}

	/**
	 * Only RetrieveImagingDocumentSetRequest is accepted. If StoreRequestedImages2Cache is null or
	 * "1" the request proceeds; any other value, for example "0", records "0" under
	 * DOC_storeRequestedImages2Cache and returns CONTINUE without writing anything.
	 */
	public HandlerTerminationCondition retrieve(XdsTransactionInstance trans) throws SException 
	{		
		XdsRetrieveRqParser parser = trans.retrieveRequestParser();
		if (!parser.type().equals(XdsRetrieveRqParser.XdsRetrievType.RetrieveImagingDocumentSetRequest))
			throw new SException(SExceptionInfoSoap.SoapActionNotSupported, "only support RetrieveImagingDocumentSetRequest - received:"+trans.data().soapActionRqStr(), 
					handler().buildCfgHierarchyInfo());

		Object val = trans.data().getCachedObject("StoreRequestedImages2Cache");
		if (val!=null && !"1".equals(val))
		{
			trans.data().storeCachedObject("DOC_storeRequestedImages2Cache", "0");
			trans.stl().info("Handler will not prosess this request, StoreRequestedImages2Cache ["+val+"].");
			return HandlerTerminationCondition.CONTINUE;
		}
		else
		{
			trans.data().storeCachedObject("DOC_storeRequestedImages2Cache", "1");	
		}
		return _retrieveElga(trans);
	}
	
	/**
	 * Throws SException only up to the point where the response envelope is built; once output has
	 * started, failures are logged, a closing boundary is written if possible, and CONTINUE is
	 * returned.
	 */
	public HandlerTerminationCondition _retrieveElga(XdsTransactionInstance trans) throws SException
	{	
		FileOutputStream fout=null;

		// The dump file name is the message ID with ':' replaced by '_', e.g. "urn:uuid:a1"
		// becomes "urn_uuid_a1.soap"; if the file cannot be created only a warning is logged and
		// fout stays null, which turns dumping off.
		if (dumpElgaSoap) {
			String fname = trans.data().msgID()+".soap";
			if (fname.indexOf(":")!=-1) fname=fname.replace(":", "_");
			String tracefname = dumpElgaSoapDir+File.separatorChar+fname;
			trans.stl().info("write Client-Response to Trace-File [" + tracefname + "]");

			try {
				fout = new FileOutputStream(new File(tracefname));
				
			} catch (Exception e) {
				trans.stl().warn("Can't create dump file ["+e.getMessage()+"]",e);
			}
		} else {
			fout = null;
		}		

		XdsRetrieveRqParser parser = trans.retrieveRequestParser();
		if (!parser.type().equals(XdsRetrieveRqParser.XdsRetrievType.RetrieveImagingDocumentSetRequest))
			throw new SException(SExceptionInfoSoap.SoapActionNotSupported, "only support RetrieveImagingDocumentSetRequest - received:"+trans.data().soapActionRqStr(), 
					handler().buildCfgHierarchyInfo());
		
		// here we test for transferSyntax.
		TransferSyntaxData txdata = _handleTransferSyntax(trans, this._getMoveAET(trans), getElgaRetrieveTransferSyntaxL(), isExtendRequestedTx(), true);
		
		// we cant't handle both an Jpeg and others
		if (txdata.isJpegRequested)
		{
			// A JPEG request combined with any native transfer syntax is rejected, because every
			// part of the response is either rendered or native, never mixed.
			if (txdata.newTransferSyntaxUIDList.size()>0)
			{
				throw new SException(SExceptionInfoSoap.SoapProcessingFailed, "TransferSyntax JPEG and other Requested, both can not be requested.", 
						handler().buildCfgHierarchyInfo());
			}
		}
		
		// Exactly one study is supported; later code always reads parser.studies().get(0).
		if (parser.studies().size()>1) {
			throw new SException(SExceptionInfoSoap.SoapProcessingFailed, "More than one Study requested.", 
					handler().buildCfgHierarchyInfo());
		}
		// we want to replace the Request Transferssynataxen to the elga-default TX
		List<String> loadElgaTransferSyntaxUIDList = null;
		// An empty requested list falls back to the configured default syntaxes; the chosen list
		// drives both the diff request and DicomInstanceManibulator.
		if (txdata.newTransferSyntaxUIDList.size()==0) {
			loadElgaTransferSyntaxUIDList = getElgaRetrieveTransferSyntaxL();
		} else {
			loadElgaTransferSyntaxUIDList = txdata.newTransferSyntaxUIDList;
		}		
		
		// here we replace the Transdersyntaxen in the Requestmessage
		
		XdsIDiffer differ = new XdsIDiffer(loadElgaTransferSyntaxUIDList, this.loadEverythingFromElga);
		
		// The cache is queried through the QIDO endpoint when configured, otherwise by C-FIND, and
		// any failure becomes a DCM_ERROR before anything has been written.
		try {
			if (quidoWSE!=null) differ.diff(parser, trans,quidoWSE);
			else                differ.diff(parser, trans,cfindDcme);
		} catch (Exception e) {
			throw new SException(SExceptionInfoDCM.DCM_ERROR,"Can't query cache. ["+ (quidoWSE==null?cfindDcme+"":quidoWSE) +"] " + e.getMessage(), e);
		}
		
		// Before the remote call, the cached patient of the requested study is pushed through HL7;
		// a null cache patient skips the update.
		if (hl7Host!=null && hl7Port>0)
		{
			ComputeDiff.PatientData cachePatient = differ.getComputeDiff().getCachePatientID(((XdsIStudyItem) parser.studies().get(0)).studyInstanceUID());

			try {
				if (cachePatient!=null) {
					new PatientUpdateHL7().updatePatientDemographics(hl7Host,hl7Port, cachePatient, trans);
				}
			} catch (Exception e) {
				throw new SException(SExceptionInfoDCM.DCM_ERROR,"Can't update patient. ["+ (cachePatient) +"] " + e.getMessage(), e);
			}
		}
		
		// LOAD_ELGA is 1 when the differ has remote items to fetch, e.g. 3 pending items give 1
		// and none give 0; it is reset to 0 once streaming ends or fails.
		int loadElga = differ.getXdsiContainer().size()>0?1:0;
		trans.stl().info("set storeCachedObject for 'LOAD_ELGA' -> ["+loadElga+"] ");
		trans.data().storeCachedObject("LOAD_ELGA" , loadElga);
		
		// The loader keeps the remote stream open after getResult, so every exit path below closes
		// it, both in the catch blocks and in the final cleanup.
		LoadDiffFromElgaStream elgaloader = new LoadDiffFromElgaStream(elgaWSE);
		String elgaRequestMess = differ.getXdsiRetieveRequest();
		SOAPMessage  rsp = null;
		
		try {
			trans.stl().info("start elga");

			// Only the SOAP part is consumed here; the attachments stay unread on the loader's
			// stream until the part loop below.
			rsp = elgaloader.getResult(elgaRequestMess, trans);
		} catch ( Exception e) {
				try {
					if (elgaloader!=null)   elgaloader.closeInputStream();
					if (fout!=null)         fout.close   ();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			
			trans.stl().error(e);
			throw new SException(SExceptionInfoSoap.SoapProcessingFailed, "Can't send request to elga. " + e.getMessage(), e);
		}

		try {
			// Merges the cached SOP UIDs into the remote response so that one envelope lists both
			// sources, then builds the transaction's SOAP response from it.
			Document retrieveDocumentSetResponseDoc = differ.extendRspWithCacheSopUIDs(rsp,elgaRequestMess, documentFactory, txdata.isJpegRequested, trans);
			trans.stl().info("start writing extended Elga Rsp Message to outputstream");


			trans.data().createSetSoapRsp(retrieveDocumentSetResponseDoc.getDocumentElement(), trans.stl(), new ArrayList());
		} catch (Exception e) {
			try {
				if (elgaloader!=null)   elgaloader.closeInputStream();
				if (fout!=null)         fout.close   ();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			trans.stl().error(e);
			throw new SException(SExceptionInfoSoap.SoapProcessingFailed, "Can't create response. " + e.getMessage(), e);
		}
		
		// we got a valid Soap Message. 
		String xdsiBoundary=null;
		// Both respHandl and xdsiBoundary stay null until the envelope is written; the error
		// handler writes a closing boundary only when both are set.
		ResponseHandl respHandl=null;
		try
		{
			SusiSoapTransactionData transdata = trans.data();
			
			trans.data().setEmptySoapResponse(true);
	
			try
			{
				// On failure the prepared SOAP response is cleared before the exception propagates
				// to the outer catch.
				respHandl =_getOutputStream(fout,trans);
			}
			catch (Exception e)
			{
				transdata.soapRspMessage(null);
				throw e;
			}
				
			// The envelope is serialized to memory first. When no part follows, it is written
			// whole and the case is recorded as a failed retrieve; otherwise its last two bytes
			// are cut so the stream can continue with more parts after the CRLF written next.
			ByteArrayOutputStream baout = new ByteArrayOutputStream();
			transdata.soapRspMessage().writeTo(baout);
			byte[] tmpbb = baout.toByteArray();
			
			if (!differ.rspContainElgaDocument() && !differ.hasCacheFoundContainerHEntries()) {
				trans.stl().info("No elga rsp nor cache documents/images. Write soap finish boundary.");
				
				respHandl.getServletOutputStream().write(tmpbb, 0, tmpbb.length);
				trans.stl().error(tmpbb);
				trans.data().storeCachedObject("DOC_failed_retrieve_message", "No elga response nor cache documents/images.");
			} else {
				respHandl.getServletOutputStream().write(tmpbb, 0, tmpbb.length-2);
			}
				
			respHandl.getServletOutputStream().write("\r\n".getBytes("UTF-8"));
			
			// The boundary comes from the SOAP message's Content-Type and delimits every later
			// part; the message is cleared afterwards because only the raw bytes are needed.
			String[] contentTypeValues = transdata.soapRspMessage().getMimeHeaders().getHeader("Content-Type");
			ContentType cct = new ContentType(contentTypeValues[0]);
			xdsiBoundary = cct.getParameter("boundary");
			trans.stl().info("boundary ["+xdsiBoundary+"]");
			transdata.soapRspMessage(null);
			
			// Flushing pushes the envelope out before the possibly long image streaming starts.
			respHandl.getServletOutputStream().flush();

			trans.stl().addContent(STLLevel.INFO, new STLContentByteArray(tmpbb, "RetrieveImagingDocumentSet Response."));
			trans.stl().info("end writing extended Elga Rsp Message to outputstream.");
	
			if (differ.rspContainElgaDocument()) {
				trans.stl().info("start elga-read.");

				// Each pass of the loop below handles one remote part: headers, Content-ID, then
				// the body up to the streaming boundary.
				BufferedInputStream bin = new BufferedInputStream(elgaloader.getInputStream(trans.stl()));
				
				int  lwtmp=0;
				InternetHeaders headers = null;
				
				// Leaves only through the break on the final boundary or through an exception.
				while (true)
				{
					// read the part headers, retrying a few times if none are found
					do
					{
						// Header reading is tried up to four times: lwtmp counts 1 to 4, and the
						// fourth empty read throws.
						lwtmp++;
						headers = new InternetHeaders(bin);
						if (headers.getAllHeaders().hasMoreElements()) break;
						System.out.println("No headers found -> read again.");
						if (lwtmp>3) throw new Exception("Can't read HTTP-Headers!");
					} while (true);
					lwtmp=0;
					
					// The Content-ID selects the ReportInfo from the differ and is echoed in the
					// part header sent to the client.
					String responseContentID=null;
					Enumeration<Header> i = headers.getAllHeaders();
					while (i.hasMoreElements()) {
						Header mh = i.nextElement();
						trans.stl().info("headers:"+mh.getName()+" v:"+mh.getValue());
						if (mh.getName().trim().equalsIgnoreCase("Content-ID"))
						{
							responseContentID=mh.getValue();
						}
					}

					
					ReportInfo rpinfo = differ.getReportInfoForHrefID(responseContentID);
					// The body stream stops at "--" plus the remote streaming boundary, so reads
					// cannot run into the next part.
					String boundaryString = "--" + elgaloader.getStreamingBoundary();
					MyMimeBodyPartInputStream mimebin =new MyMimeBodyPartInputStream(bin,boundaryString.getBytes("UTF-8"));
				
					
					// A fresh manipulator is created per part because it holds the parsed state of
					// a single instance.
					DicomInstanceManibulator manibulator = new DicomInstanceManibulator(loadElgaTransferSyntaxUIDList);
					
					try {
						// When parsing fails, the rest of the part is drained into a discarding
						// stream and the loop moves on, so nothing is written to the client for
						// that part.
						manibulator.parseInputDataTillSeriesUID(mimebin, trans.stl());
					} catch (Exception e) {
						trans.stl().error(e);
						StreamUtils.copy(mimebin, new OutputStream()
						{
							public void write(int b) throws IOException {
								// die chars weg werfen.
							}
						} );
						trans.stl().info("read till end of damaged attachment and move on with the next.");
						continue;
					}

					trans.stl().info("changeUIDS:"+changeUIDS);
					
					if (changeUIDS)
						manibulator.setUIDs(mimebin, rpinfo.styUID, rpinfo.seqUID, rpinfo.sopInstUID, trans.stl());
					
					// After the optional rewrite, the UIDs are read back and must match those the
					// ReportInfo requested; any mismatch throws, which ends streaming in the outer
					// catch with a closing boundary.
					String dcmStyUID   = manibulator.getStudyUID(mimebin, trans.stl());
					String dcmSopUid   = manibulator.getSOPInstanceUID(mimebin, trans.stl());
					String dcmSopClass = manibulator.getSopClass(mimebin, trans.stl());
					String dcmSeriesUid= manibulator.getSeriesInstanceUID(mimebin, trans.stl());
					
					if (!rpinfo.sopInstUID.equals(dcmSopUid)) { 
						trans.stl().warn("The DicomObject SOPInstanceUID ["+dcmSopUid+"] has a different than the requested ["+rpinfo.sopInstUID+"] one.");
						throw new Exception("The DicomObject SOPInstanceUID ["+dcmSopUid+"] has a different than the requested ["+rpinfo.sopInstUID+"] one.");
					}
					if (!rpinfo.styUID.equals(dcmStyUID)) { 
						trans.stl().warn("The DicomObject stUID ["+dcmStyUID+"] has a different than the requested ["+rpinfo.styUID+"] one.");
						throw new Exception("The DicomObject stUID ["+dcmStyUID+"] has a different than the requested ["+rpinfo.styUID+"] one.");
					}
					if (!rpinfo.seqUID.equals(dcmSeriesUid)) { 
						trans.stl().warn("The DicomObject serUID ["+dcmSeriesUid+"] has a different than the requested ["+rpinfo.seqUID+"] one.");
						throw new Exception("The DicomObject serUID ["+dcmSeriesUid+"] has a different than the requested ["+rpinfo.seqUID+"] one.");
					}					

					// The cache patient is looked up by the instance's study UID and feeds the HL7
					// update below.
					ComputeDiff.PatientData cachePatient = differ.getComputeDiff().getCachePatientID(dcmStyUID);
					trans.stl().info("Patient from Cache ["+cachePatient+"].");

					if (checkPatientID)
					{
						if (cachePatient!=null)
						{
							
						}
					}

					if (changePatientID)
					{
						manibulator.copyPatID2OtherPatIdSeqeuence(mimebin, trans.stl());
						new PatientIdentification().changePatientID2StyUIDandIssuser2Null(manibulator,mimebin, dcmStyUID, trans.stl());
					}
					
					// Applies the cached demographics to this instance when HL7 is configured.
					if (hl7Host!=null && hl7Port>0) new PatientUpdateHL7().updatePatientDemographics(mimebin, manibulator, cachePatient, trans);

					manibulator.createAndSetStatusInfo(mimebin, trans, trans.stl());

					// The SOP class is recorded on rpinfo so that the JPEG path through
					// _readFromCache can choose SR rendering.
					rpinfo.setSopClass(dcmSopClass);
					InputStream dicomInstanceInput = manibulator.getManupulatedDicomObjectAsStream(mimebin, trans.stl());

					// C-STORE receives the attributes up to the study UID and the instance's
					// transfer syntax from the manipulator; without a C-STORE endpoint the STOW
					// endpoint is used.
					storeI store = null;
					if (storeDcme!=null) 
						store = new StoreInstanceDicom(storeDcme, manibulator.getDicomAttributesTillStyUID(mimebin,trans.stl()), manibulator.getTransferSyntax(bin,trans.stl()));
					else 
						store = new StoreInstanceStow(stowWSE);

					// Native path: the part header is written first, then MyInputOutStream
					// forwards every byte the store reads to the client, so storing and relaying
					// happen in a single pass.
					if (!txdata.isJpegRequested)
					{
						trans.stl().info("got nativ Dicom request for Instance ["+rpinfo.sopInstUID+"]");
						if (!txdata.isJpegRequested) { 
							respHandl.getServletOutputStream().write("Content-Type: application/dicom\r\n".getBytes("UTF-8"));
							respHandl.getServletOutputStream().write(("Content-ID: "+responseContentID+"\r\n\r\n").getBytes("UTF-8"));
						}

						MyInputOutStream myinout = new MyInputOutStream(respHandl.getServletOutputStream(),dicomInstanceInput);
						store.store(myinout, elgaloader.getStreamingBoundary(), "application/dicom", rpinfo,trans.stl());

					}
					else
					{
						// JPEG path: the instance is stored first, then its rendered form is read
						// back from the cache under the same Content-ID.
						trans.stl().info("got jpeg rendered request for Instance ["+rpinfo.sopInstUID+"]");
						store.store(dicomInstanceInput, elgaloader.getStreamingBoundary(), "application/dicom" , rpinfo,trans.stl());
						_readFromCache(txdata.isJpegRequested, respHandl.getServletOutputStream(), rpinfo, trans, txdata.rows, txdata.columns, txdata.frameNr, responseContentID);
					}
					StatusInfo.getInstance().addImageImport(rpinfo.styUID, trans);
					
					trans.stl().info("mimebin.finalBoundaryFound:"+mimebin.finalBoundaryFound);
					// After the last remote part, a separator is written when cached parts follow
					// and a closing boundary otherwise; every other part is followed by a
					// separator.
					if (mimebin.finalBoundaryFound)
					{
						if (!differ.hasCacheFoundContainerHEntries()) {
							respHandl.getServletOutputStream().write(("\r\n--" + xdsiBoundary + "--").getBytes("UTF-8"));	
						}
						else
						{
							respHandl.getServletOutputStream().write(("\r\n--" + xdsiBoundary + "\r\n").getBytes("UTF-8"));
						}
						trans.stl().info("reached end of elga stream. mimebin.finalBoundaryFound:"+
						mimebin.finalBoundaryFound+" differ.hasCacheFoundContainerHEntries:"+differ.hasCacheFoundContainerHEntries());
						break;
					}
					else {
						respHandl.getServletOutputStream().write(("\r\n--" + xdsiBoundary + "\r\n").getBytes("UTF-8"));
					}
				}
			} else {
				trans.stl().info("Elga Soap Rsp contains NO douments.");
			}

			// create inputstream from cache.
			trans.data().storeCachedObject("LOAD_ELGA" , 0);
			
			// Cached instances are written in HashMap iteration order, which is unspecified. With
			// 3 entries, separators follow the first two and the closing boundary follows the
			// third; an empty map writes nothing here.
			HashMap<String,ReportInfo> cacheFoundContainer = differ.getCacheFoundContainer();
			int size = cacheFoundContainer.size();
			int actpos = 0;
			
			// When XDSI_LOAD_ASYNC_HANDLER is set, the cached images are not streamed here; only
			// their count is registered for the study.
			Object xdsI_load_async_active= trans.data().getCachedObject("XDSI_LOAD_ASYNC_HANDLER");
			
			if (xdsI_load_async_active==null)
			{
				trans.stl().info("start reading from cache for amount of images: "+size);
				for (Map.Entry<String, ReportInfo> entry : cacheFoundContainer.entrySet())
				{
					ReportInfo rpinfo = (ReportInfo) entry.getValue();
					actpos++;

					StatusInfo.getInstance().addImageImport(rpinfo.styUID, trans);
					_readFromCache(txdata.isJpegRequested, respHandl.getServletOutputStream(), rpinfo, trans,txdata.rows, txdata.columns, txdata.frameNr,rpinfo.sopInstUID);
					if (actpos==size) respHandl.getServletOutputStream().write(("\r\n--" + xdsiBoundary + "--").getBytes("UTF-8"));
					else   			  respHandl.getServletOutputStream().write(("\r\n--" + xdsiBoundary + "\r\n").getBytes("UTF-8"));
				}
			}
			else
			{
				trans.stl().info("XDSI_LOAD_ASYNC_HANDLER ist aktive, don't start reading from cache for amount of images: "+size);
				StatusInfo.getInstance().addImageImport(((XdsIStudyItem) parser.studies().get(0)).studyInstanceUID(), trans, size);
			}

		} catch (Exception e) {
			// Any failure during streaming resets LOAD_ELGA, records the message and, if the
			// envelope has already been sent, closes the multipart so the client can still parse
			// it; the exception does not propagate.
			trans.data().storeCachedObject("LOAD_ELGA" , 0);
			trans.data().storeCachedObject("DOC_failed_retrieve_message",e.getMessage());
					
			trans.stl().error(e);
			
			e.printStackTrace();
			if ( respHandl!=null && xdsiBoundary!=null)
			{
				try {
					trans.stl().error("Write end boundary.");
					respHandl.getServletOutputStream().write(("\r\n--" + xdsiBoundary + "--").getBytes("UTF-8"));
				} catch (IOException e1) {
					e1.printStackTrace();
					trans.stl().error(e1);
				}
			}
			
		} finally {
			// Runs on every path so that the remote stream and the dump file are always closed.
			try {
				trans.stl().info("start closing elgaloader ["+(elgaloader!=null && elgaloader.getInputStream(trans.stl())!=null)+"].");
				if (elgaloader!=null)    elgaloader.closeInputStream();
				if (fout!=null)          fout.close   ();
			} catch (Exception e1) {
				trans.stl().error(e1);
			}
		}

		// The asynchronous reply is read before the output stream is closed and the connection is
		// disconnected.
		try {
			_handlAsyncHttpClientResponse(respHandl,trans);
		} catch (Exception e) {
			trans.stl().error(e);
		} finally {
			try {
				trans.stl().info("start closing servletOutputStream ["+(respHandl!=null && respHandl.getServletOutputStream()!=null)+"].");
				if (respHandl!=null)    respHandl.close();
				trans.stl().info("start disconnecting HttpURLConnection ["+(respHandl!=null && respHandl.getHttpURLConnection()!=null)+"].");
				if (respHandl!=null && respHandl.getHttpURLConnection()!=null) respHandl.getHttpURLConnection().disconnect();
			} catch (Exception e1) {
				trans.stl().error(e1);
			}
		}

		trans.stl().info("******* FINISHED 'Intercept.");
		return HandlerTerminationCondition.CONTINUE;
	}

	/**
	 * True only when rendering is enabled, both paths are configured and SrRenderer supports the
	 * SOP class; a missing path logs an error and returns false.
	 */
	private  boolean _isSRRenderedActive(String sopClass, XdsTransactionInstance trans) 
	{
		if (!isSrRenderActive) return false;
		if (workkDir==null){ trans.stl().error("No cfg value 'workkDir' set."); return false; }
		if  (pgrNamePath==null) { trans.stl().error("No cfg value 'pgrNamePath' set."); return false; }
		return SrRenderer.isSuportedSr(sopClass);
	}

	/**
	 * Writes one part's Content-Type, Content-ID and body to mout, without a boundary. Load errors
	 * are logged at info level and swallowed, so a failed part may end up with headers only or
	 * with nothing.
	 */
	private  void _readFromCache(boolean isJpegRequested, OutputStream mout, ReportInfo rpinfo, XdsTransactionInstance trans, String rows, String columns, String frameNr, String contentID) throws SException, IOException 
	{		
		String sopClass = rpinfo.sopClass;
		trans.stl().addContent(STLLevel.DEBUG, new STLContentString("Retrieve Image "+rpinfo.sopInstUID+" from Cache. sopClass ["+sopClass+"]", "cache-retrieve"));

		trans.stl().startPart("readFromCache", "readFromCache");
		try {
			XdsRetrieveRqParser parser = trans.retrieveRequestParser();
			// SR branch: the raw object is fetched through WADO and rendered to HTML instead of
			// being sent as an image.
			if (isJpegRequested && _isSRRenderedActive(sopClass, trans) )
			{
				LoadFromCacheWado loader = new LoadFromCacheWado(wadoWSE);
				InputStream   wadoin = null;
				try {
					List<String> rtxL = parser.transferSyntaxUIDList();
					wadoin = loader.getResult(rpinfo.styUID, rpinfo.seqUID, rpinfo.sopInstUID, rtxL, sopClass, trans ,_isSRRenderedActive(sopClass, trans));
					
					// The whole object is buffered in memory because the renderer takes a byte
					// array.
					ByteArrayOutputStream srout = new ByteArrayOutputStream();
					StreamUtils.copy(wadoin, srout, new byte[StreamUtilsCopyBufferSize]);
					
					SrRenderer sr = new SrRenderer(workkDir, pgrNamePath);
					byte[] srhtml = sr.render(srout.toByteArray(),trans.stl()); 
					String mimeTypeSR = "text/html";
					mout.write(("Content-Type: "+mimeTypeSR+"\r\n").getBytes("UTF-8"));
					mout.write(("Content-ID: "+contentID+"\r\n\r\n").getBytes("UTF-8"));
		
					StreamUtils.copy(new ByteArrayInputStream(srhtml), mout, new byte[StreamUtilsCopyBufferSize]);
				} catch (Exception e) {
					trans.stl().info(e.getMessage());				
				} finally {
					if (wadoin!=null) wadoin.close();
				}
			}
			else if (!isJpegRequested)
			{
				// Native branch: the MIME type comes from the loader's response and the body is
				// streamed through unchanged.
				trans.stl().debug("Load from cache nativ.");
				LoadFromCacheWado loader = new LoadFromCacheWado(wadoWSE);
				InputStream   wadoin = null;
				try {
					List<String> rtxL = parser.transferSyntaxUIDList();
					wadoin = loader.getResult(rpinfo.styUID, rpinfo.seqUID, rpinfo.sopInstUID, rtxL, sopClass, trans, false);
	
					String mimeTypeSR = loader.getMimeType(trans.stl()); 
					mout.write(("Content-Type: "+mimeTypeSR+"\r\n").getBytes("UTF-8"));
					mout.write(("Content-ID: "+contentID+"\r\n\r\n").getBytes("UTF-8"));
		
					StreamUtils.copy(wadoin, mout, new byte[StreamUtilsCopyBufferSize]);
				} catch (Exception e) {
					trans.stl().info(e.getMessage());
				} finally {
					if (wadoin!=null) wadoin.close();
				}
			}
			else
			{
				// Rendered branch: rows, columns and frameNr from the transfer-syntax data are
				// passed to the WADO-RS loader.
				trans.stl().debug("Load from cache rendert. rows ["+rows+"] " +
						                                "cols ["+columns+"] " +
						                                "frameNr ["+frameNr+"]"); 
				LoadFromCacheRenderd loader = new LoadFromCacheRenderd(wadorsWSE);
				InputStream   wadoin = null;
				try {
					wadoin = loader.getResult(rpinfo.styUID, rpinfo.seqUID, rpinfo.sopInstUID, rows, columns, frameNr, trans);
	
					String mimeType = loader.getMimeType(trans.stl()); 
					mout.write(("Content-Type: "+mimeType+"\r\n").getBytes("UTF-8"));
					mout.write(("Content-ID: "+contentID+"\r\n\r\n").getBytes("UTF-8"));
					StreamUtils.copy(wadoin, mout, new byte[StreamUtilsCopyBufferSize]);
				} catch (Exception e) {
					trans.stl().info(e.getMessage());
				} finally {
					if (wadoin!=null) wadoin.close();
				}
			}
		} finally {
			// Closes the log part opened by startPart, even when a branch throws.
			trans.stl().stopActPart();
		}
	}
	
	/**
	 * Joins all Content-Type values with ';', e.g. ["a","b"] gives "a;b".
	 */
	private String getContentType(SOAPMessage response_message)
	{
        String[] headers = response_message.getMimeHeaders().getHeader("Content-Type");
        StringBuffer header = new StringBuffer();

        for(int i = 0; i < headers.length; i++)
        {
            header.append(headers[i]);
            if(i < headers.length - 1)
                header.append(";");
        }
        return header.toString();
	}
	
	/**
	 * Every byte the consumer reads is also written to mout, and end of stream (-1) is not
	 * written; only single-byte read is overridden, so copying goes byte by byte.
	 */
	private class MyInputOutStream extends InputStream
	{

		OutputStream mout=null;
		InputStream  mbin=null;
		
		public MyInputOutStream(OutputStream mout, InputStream mbin) {
			super();
			this.mout=mout;
			this.mbin=mbin;
		}

		public int read() throws IOException {
			int x= mbin.read();
			if (x!=-1) mout.write(x);
			return x;
		}
		
	}
	
	/**
	 * Writes to out1 and, when present, to the dump stream out2, counting the bytes; close records
	 * the count as the response size.
	 */
	private  class TraceOutputStream extends OutputStream 
	{
	    private OutputStream out1 = null;
	    private OutputStream out2 = null;
	    private STL	stl	= null;
	    private long writtenLen = 0 ;

		public TraceOutputStream(OutputStream out1, OutputStream out2, STL stl)
		{
			this.out1 = out1;
			this.out2 = out2;
			this.stl = stl;
		}

	    public void write(int b) throws IOException 
	    {
	    	if (out2 != null) out2.write(b);
			out1.write(b);
			writtenLen++;
	    }
	    
	    public void write(byte[] b) throws IOException 
	    {
	        write(b, 0, b.length);
	    }
	    
	    public void write(byte[] b, int off, int len) throws IOException 
	    {
	    	if (b == null)
	    	{
	    		throw new NullPointerException();
	    	}
	    	else if ((off < 0) || (off > b.length) || (len < 0) ||
	    			((off + len) > b.length) || ((off + len) < 0))
	    	{
	    		throw new IndexOutOfBoundsException();
	    	}
	    	else if (len == 0)
	    	{
	    		return;
	    	}
	    	if (out2 != null)
	    		out2.write(b,off,len);
	        out1.write(b,off,len);
	        writtenLen += len;
	    }
	    
		/**
		 * Logs the byte count, then closes the target and the dump stream.
		 */
		public void close() throws IOException 
		{
			super.close();
			if ( stl != null)
			{
				stl.setRspSize(new STLResponseSize(writtenLen));
				stl.info(writtenLen+" Bytes written and connection closed.");
			}
			
			if(out1 != null)
				out1.close();
			if(out2 != null)
				out2.close();
		}
	}

	/**
	 * Bundles the output stream with, for asynchronous replies, the connection that has to be
	 * disconnected after the stream is closed.
	 */
	private  class ResponseHandl 
	{
		private boolean isAsync=false;
		private HttpURLConnection urlConnection=null;
		private OutputStream outs = null;
		
		public boolean isAsync() {
			return isAsync;
		}
		
		public void close() throws IOException {
			if (outs!=null) outs.close();
		}
		public ResponseHandl(boolean isAsync, HttpURLConnection urlConnection,OutputStream outs) {
			super();
			this.isAsync = isAsync;
			this.urlConnection = urlConnection;
			this.outs = outs;
		}
		
		public OutputStream getServletOutputStream()
		{
			return outs;
		}
		
		public HttpURLConnection getHttpURLConnection()
		{
			return urlConnection;
		}
		
	}
	
	/**
	 * For an asynchronous request, opens a POST to replyTo and copies the SOAP message's MIME
	 * headers, including the boundary-bearing Content-Type, onto it; an unknown replyTo gets an
	 * ad-hoc WSEImpl. Otherwise the status and Content-Type are set on the servlet response before
	 * its stream is fetched, since headers must precede the body.
	 */
	private  ResponseHandl _getOutputStream(FileOutputStream fout,XdsTransactionInstance trans) throws Exception
	{
		SusiSoapTransactionData transdata = trans.data();
		OutputStream outs = null;
		trans.stl().info("isAsync:"+transdata.isAsync());
		if (transdata.isAsync()) 
		{
			trans.stl().info("It's an Async SoapRequest to ["+transdata.replyTo()+"]");
			WSE wse = trans.service().filter().wsEndoint4Url(transdata.replyTo());
			if (wse==null)
			{
				
				trans.stl().notice("unable to resolve WSE via wsEndoint4Url: "+transdata.replyTo()+", having NO cfg for this WSE");
				wse = new WSEImpl(transdata.replyTo());
			}
			
			SusiHttpClient  httpClient = new SusiHttpClient(wse, trans.stl(), "AsyncSoap", null, false);
			HttpURLConnection urlConnection = httpClient.connect(wse, SusiHttpClient.HttpMethod.POST);
			
			trans.stl().info("process request content of type InputStream ");
			MimeHeaders   headers = transdata.soapRspMessage().getMimeHeaders();
			Iterator<MimeHeader> it = headers.getAllHeaders();
			while (it.hasNext()) {
				MimeHeader h = (MimeHeader) it.next();
				urlConnection.addRequestProperty(h.getName(), h.getValue());
			}

			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput (true);
			outs = urlConnection.getOutputStream();
			TraceOutputStream tout = new TraceOutputStream(outs, fout, trans.stl());
			ResponseHandl rp = new ResponseHandl(transdata.isAsync(), urlConnection, tout);
			return rp;
		}
		//if it's not an async request

		transdata.httpRsp().setStatus(200);
		String contenType = getContentType(transdata.soapRspMessage());
		// "Multipart/Related" is lowercased; an empty type falls back to a SOAP 1.2 type carrying
		// the response action.
		if (contenType!=null) contenType = contenType.replace("Multipart/Related","multipart/related");
		if (contenType.equals(""))
		{
			contenType = "application/soap+xml" + ";" + "action=\""+transdata.soapAction().rspAction()+"\"" + ";" + "charset=utf-8";
			transdata.httpRsp().addHeader("Content-Type", contenType);
		}
		else
			transdata.httpRsp().addHeader("Content-Type", contenType);
	
		outs = transdata.httpRsp().getOutputStream();
		
		TraceOutputStream tout = new TraceOutputStream(outs, fout, trans.stl());
		ResponseHandl rp = new ResponseHandl(transdata.isAsync(), null, tout);
		return rp;
	}
	
	/**
	 * Acts only for asynchronous replies. The body is read from the error stream for codes below
	 * 200 or from 400 up, and any code other than 200 or 201 is logged as an error, e.g. 302 is
	 * read from the input stream but still logged as an error; exceptions are logged and
	 * swallowed.
	 */
	private void _handlAsyncHttpClientResponse(ResponseHandl respHandl, XdsTransactionInstance trans) 
	{
		trans.stl().info("have _handlAsyncHttpClientResponse respHandl["+(respHandl!=null)+"]");
		if (respHandl==null) return;
		trans.stl().info("_handlAsyncHttpClientResponse respHandl.isAsync ["+respHandl.isAsync()+"]");
		
		if (!respHandl.isAsync()) return;
		trans.stl().info("It was an Async SoapRequest to ["+trans.data().replyTo()+"] -> check Response.");

		int lastRspCode = 0;
		InputStream in=null;
		try {
			lastRspCode = respHandl.getHttpURLConnection().getResponseCode();
			Map httpRspHeaders = respHandl.getHttpURLConnection().getHeaderFields();

			trans.stl().debug("getResponseCode is: "+lastRspCode+"/"+respHandl.getHttpURLConnection().getResponseMessage());
			trans.stl().debug("httpRspHeaders: "+httpRspHeaders);
			
			if (lastRspCode < 200 || lastRspCode >=400) 
				in = respHandl.getHttpURLConnection().getErrorStream();
			else
				in = respHandl.getHttpURLConnection().getInputStream();
			
			byte[] httpRsp = null;
			if (in!=null) {
				httpRsp = FileSystemUtil.readBytesFromStream(in);
			}
			
			String purpose;
			purpose = "AsyncRsp";
			if (lastRspCode!=200 && lastRspCode!=201)
			{
				String rspMsg = "HttpStatus is: "+lastRspCode+", txt:"+respHandl.getHttpURLConnection().getResponseMessage();
				boolean errorLog = true;
				trans.stl().error(rspMsg);
				if (httpRsp != null && httpRsp.length>0)
					trans.stl().error(new STLContentByteArray(httpRsp, purpose+"Rsp") );
			}
			else
			{
				trans.stl().info("process response content of size: "+httpRsp.length);
				trans.stl().debug(new STLContentByteArray(httpRsp, purpose+"Rsp") );
			}

		} catch (Exception e) {
                trans.stl().error("_handlAsyncHttpClientResponse", e);
                return;
		} finally {
			try {
				if (in!=null)
					try {
						in.close();
					} catch (Exception e2) {
						trans.stl().error("Closing inputsream from respHandl.getHttpURLConnection()", e2);
					}
			} catch (Exception e) {
				trans.stl().error("2) _handlAsyncHttpClientResponse", e);
			}
		}
	}
	
}
