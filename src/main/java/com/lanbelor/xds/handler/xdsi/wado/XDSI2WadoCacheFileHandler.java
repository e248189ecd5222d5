/*
 * Answers an imaging document-set retrieve by fetching each requested DICOM instance over HTTP
 * with a WADO-URI query or a WADO-RS path. Each response body is cached in a file under the
 * configured cache directory, and that file becomes one SOAP attachment. retrieve relies on
 * classLoaded having already filled the repository-UID-to-endpoint map and read the flags and the
 * cache directory. retrieve builds a RetrieveDocumentSetResponse DOM with a DocumentResponse for
 * each item that succeeds and a RegistryError for each item that fails, then sets the overall
 * status. Each attachment reads through MyFileDataSource and MyInputStream, which delete the cache
 * file when the attachment stream is closed. Request statistics are stored as DOC_ cached objects
 * on the transaction.
 */
package com.lanbelor.xds.handler.xdsi.wado;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.susi.core.resource.endpoint.WSEWrapped;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.http.SusiHttpClient;
import com.lanbelor.xds.handler.XdsRetrieveHandler;
import com.lanbelor.xds.handler.xdsi.impl.SystemInfo;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.obj.XdsISeriesItem;
import com.lanbelor.xds.parser.obj.XdsIStudyItem;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XDSI2WadoCacheFileHandler extends XdsRetrieveHandler implements xdsiWado {
    /**
     * A namespace-aware factory created in the constructor; it builds both the normal response
     * document and the failure document.
     */
    private DocumentBuilderFactory documentFactory = null;
    /**
     * Endpoint entries keyed by getWseKey(); retrieve looks them up by each item's repository
     * unique ID, so the keys must equal those IDs, and a later child with the same key replaces an
     * earlier one.
     */
    private HashMap<String, WSE> map = new HashMap<String, WSE>();
    /**
     * When true, the path-style URL replaces the query URL, an Accept header is sent, and
     * MyFileDataSource returns only the first multipart part of the cached body.
     */
    private boolean useWadoRS = false; // use GET {url}/studies/{studyUID}/series/{seriesUID}/instances/{objectUID}
    /**
     * When true, no HTTP call is made; the file path cached on the service under the document UID
     * is copied into the cache file instead.
     */
    private boolean mock = false;
    /**
     * When true, only the first requested transfer syntax UID goes into the query; otherwise all
     * of them are joined by SUtil.list2Str.
     */
    private boolean allowOnlyOneTrx = true;
    /**
     * When true (the default), the transferSyntax parameter is dropped from the query URL,
     * whatever allowOnlyOneTrx chose.
     */
    private boolean removeTrx = true;
    private String cachePath = null;
    private static final DecimalFormat decf = new DecimalFormat("0.00");

    /**
     * Reads the endpoint children and the boolean attributes; loading fails with
     * CodeSystemException if the cacheDir path does not exist, although nothing checks that it is
     * a writable directory.
     */
    @Override
    public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		// load wse of Cob's type into a map
		List<WSE> list = (new IteratorCOBImpl(WSE.class, handler().getChilds())).getList();
		// Builds the lookup table that retrieve uses to turn a repository UID into a WADO
		// endpoint.
		for (WSE wse: list) {
			map.put(wse.getWseKey(), wse);
        }
    	this.useWadoRS = handler().getAttrValBool("useWadoRS", false);
    	this.allowOnlyOneTrx = handler().getAttrValBool("allowOnlyOneTrx", true);
    	this.removeTrx = handler().getAttrValBool("removeTrx", true);
	    this.mock = handler().getAttrValBool("mock", false);
	    this.cachePath = handler().getAttrValNotNull("cacheDir");
	    File tmpF = new File(this.cachePath);
	    if (!tmpF.exists()) throw new CodeSystemException("cacheDir ["+this.cachePath+"] doesn't exist.");
	}
    public XDSI2WadoCacheFileHandler() {
        this.documentFactory = DocumentBuilderFactory.newInstance();
        this.documentFactory.setNamespaceAware(true);
    }
    /**
     * Validates the request type and the Rad69ToWadoRequest gate, then fetches every item of every
     * series of every study. It assembles the SOAP response with its attachments and records the
     * statistics. Item failures become RegistryErrors, while request-level failures replace the
     * whole response with a failure document.
     */
    @Override
    public HandlerTerminationCondition retrieve(XdsTransactionInstance trans) throws SException {
        trans.stl().debug(handler().buildCfgHierarchyInfo() +" start to retrieve DICOM images using WADO");
        // First of three memory snapshots; all three are logged together after the SOAP response
        // is built.
        String sinfo1 = (new SystemInfo()).memInfo();
        try {
            XdsRetrieveRqParser parser = trans.retrieveRequestParser();
            // Any other request type throws; the outer catch turns this into a Failure response
            // rather than letting it propagate.
            if (!parser.type().equals(XdsRetrieveRqParser.XdsRetrievType.RetrieveImagingDocumentSetRequest)) {
                throw new SException(SExceptionInfoSoap.SoapActionNotSupported,"only support RetrieveImagingDocumentSetRequest - received:"+trans.data().soapActionRqStr(), handler().buildCfgHierarchyInfo());
            }
            Object val = trans.data().getCachedObject("Rad69ToWadoRequest");
            // A missing value or "1" lets the handler run; any other value marks the request as
            // not handled and returns without building a response.
            if ((val != null) && (!("1".equals(val)))) {
            	trans.data().storeCachedObject("DOC_rad69ToWadoRequest", "0");
            	trans.stl().info("Handler will nit prosess this request, Rad69ToWadoRequest ["+val+"].");
                return HandlerTerminationCondition.CONTINUE;            
            }
        // Records for later handlers and logging that this handler produced the response.
        trans.data().storeCachedObject("DOC_rad69ToWadoRequest", "1");
        List <SoapAttachment> listAttachs =  new ArrayList<SoapAttachment>();
        // The status starts as Success here, but it is recalculated after the loop from the
        // attachments and errors.
        Document retrieveDocumentSetResponse = this.documentFactory.newDocumentBuilder().getDOMImplementation().createDocument("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetResponse", null);
        Element registryResponse = retrieveDocumentSetResponse.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0","rs:RegistryResponse");
        registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
        retrieveDocumentSetResponse.getDocumentElement().appendChild(registryResponse);
        // The error list is attached up front; it is removed only when it stays empty and at least
        // one attachment exists.
        Element RegistryErrorList = this.createRegistryErrorList(retrieveDocumentSetResponse);
        registryResponse.appendChild(RegistryErrorList);
        List<XdsIStudyItem> studies = parser.studies();
        String elgaTransferSyntax = "1.2.40.0.34.11.4000.9";
        String rows = null;
        String columns = null;
        // Each entry starting with the prefix sets rows and columns to the same suffix, so the
        // last matching entry wins. For example, "1.2.40.0.34.11.4000.9.512" leaves ".512" after
        // the prefix is removed and "512" after the dots are removed. An entry equal to the prefix
        // leaves an empty string and is ignored.
        for (int i=0;i<parser.transferSyntaxUIDList().size();i++) {
        	String tx = (String) parser.transferSyntaxUIDList().get(i);
        	if(tx.startsWith(elgaTransferSyntax)){
        		String transferSyntax = tx.replaceAll(elgaTransferSyntax, "");
        		transferSyntax = transferSyntax.replaceAll("\\.", "");
        		if(!transferSyntax.isEmpty()){
        			rows=transferSyntax;
        			columns=transferSyntax;
        		}
        	}
        }
        Map<String, String> httpRqHeaders = new HashMap<String, String>();
        // The Accept header is sent only for WADO-RS: a rendered request (rows set) asks for plain
        // multipart/related, any other request for DICOM parts.
        if (useWadoRS){
        	if(rows==null) 
        		httpRqHeaders.put("Accept", "multipart/related;type=application/dicom");
        	else 
        		httpRqHeaders.put("Accept", "multipart/related");
        }
        // repUIDL holds the distinct repository UIDs, fnameCnt counts the items that reach the
        // fetch attempt and keeps cache names unique, and imageSize sums the cached bytes.
        List<String> repUIDL = new ArrayList<String>();
        int fnameCnt = 0;
        double imageSize = 0;
        for (XdsIStudyItem study: studies) {
            for (XdsISeriesItem series: study.series()) {
            	for (XdsRetrieveItem item: series.items()) {
            		String repoUID = item.repoUid();
            		if(!repUIDL.contains(repoUID))repUIDL.add(repoUID);//list of different retrieved repUIDs for logging
					trans.stl().info("Try to resolve repUID ["+repoUID+"] to WadoURL.");
            		// An unknown repository UID throws before the per-item try block, so the outer
            		// catch abandons the whole request instead of recording one item error.
            		WSE repOID2WadoURLWSE = this.map.get(repoUID);
            		if(repOID2WadoURLWSE==null)
						throw new SException(SExceptionInfoSoap.UnableToAccessConfigEntry,"resolve repositoryUID ["+repoUID+"] to WadoURL failed.", handler().buildCfgHierarchyInfo());
					// Overwritten for each item, so after the loop it holds the host of the last
					// resolved endpoint.
					trans.data().storeCachedObject("DOC_retrieve_location_host", repOID2WadoURLWSE.URL().getHost());
					File cacheF = null;
					try {
                        // A random UUID plus the running counter gives each cache file a distinct
                        // name with the .http suffix.
                        String suf = UUID.randomUUID().toString()+(fnameCnt++);
            			cacheF = new File(this.cachePath+File.separatorChar+suf+".http");
						String contentType="contentType=application/dicom";
            			if(this.mock){
            				// The cached object must be a file path string; COPY_ATTRIBUTES keeps
            				// the source file's metadata on the fresh cache file.
            				String testdcm = (String) trans.service().getCachedObject(item.docUid());
            				File fin = new File(testdcm);
        					Files.copy(fin.toPath(), cacheF.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            			}else{
							String tsx = this.allowOnlyOneTrx?(String) parser.transferSyntaxUIDList().get(0):SUtil.list2Str(parser.transferSyntaxUIDList());
							// A rendered request (rows set) sends neither a transfer syntax nor a
							// contentType parameter.
							if(rows!=null){
								tsx="";		//rendered request: no transferSyntax is added
								contentType="";
							}else contentType="&contentType=application/dicom";
							String requestedTrx = tsx.trim().length()>0?"&transferSyntax="+tsx:"";
							if(this.removeTrx)requestedTrx="";	//if requested TransferSyntax should be removed completely
							// For example, with rows unset and removeTrx true, the URL is
							// {url}?requestType=WADO&contentType=application/dicom&studyUID=S&seriesUID=R&objectUID=O.
							String wadourl = repOID2WadoURLWSE.url()
	            			+"?requestType=WADO"+contentType
	            			+"&studyUID="+study.studyInstanceUID()
	            			+"&seriesUID="+series.seriesInstanceUID()
	            			+"&objectUID="+item.docUid()
	            			+requestedTrx
							+(rows!=null?"&rows="+rows:"")
	            			+(columns!=null?"&columns="+columns:"");
							// The path form overrides the query URL entirely; with rows "512" it
							// ends in /rendered?viewport=512,512.
							if(this.useWadoRS){
								wadourl = repOID2WadoURLWSE.url()+"/studies/"+study.studyInstanceUID()+"/series/"+series.seriesInstanceUID()+"/instances/"+item.docUid();
								if(rows!=null) wadourl = wadourl.concat("/rendered?viewport="+rows+","+columns);
							}
							// A new client is created for each item; it carries the Accept headers
							// prepared before the loop.
							SusiHttpClient httpClient= new SusiHttpClient(repOID2WadoURLWSE, trans.stl(), "XdsISourceRetrieve", null, httpRqHeaders, false);
							trans.stl().info("retrieve image via WADO URL :"+wadourl);
							// The endpoint is wrapped with the per-item URL so the configured
							// endpoint settings are reused with a different address.
							HttpURLConnection httpConnection=httpClient.connect(new WSEWrapped(repOID2WadoURLWSE, wadourl), SusiHttpClient.HttpMethod.GET);
							try {
								// The response body goes straight to the cache file. The
								// attachment type is then application/dicom for non-rendered
								// requests. For rendered requests it comes from Content-Type: the
								// type parameter under WADO-RS (multipart/related; type=image/jpeg
								// gives image/jpeg), otherwise the base type.
								httpClient.processToFile(null, cacheF);
								if (rows == null) contentType = "application/dicom";
								else {
									String ct=httpClient.responseHeader("Content-Type");
									ContentType cct = new ContentType(ct);
									if (this.useWadoRS){
										 contentType = cct.getParameter("type");
									}
									else contentType = cct.getBaseType();
									
									trans.stl().debug("MimeType:"+contentType+" isWadoRS ["+this.useWadoRS+"]");
								}
								// For WADO-RS this counts the whole cached multipart body,
								// including boundaries and part headers, not just the image bytes.
								imageSize+=cacheF.length();
								trans.stl().debug("received bytes :"+cacheF.length()+" allImgSize:"+imageSize);
								trans.stl().debug("create http cache file:"+cacheF.getAbsolutePath());
								} finally {
									try{
										httpConnection.disconnect();//finally close connection
									} catch (Exception e) {//if an exception occur here we should catch it and NOT BREAK all follwing retrieves
										trans.stl().error("closing http connection error:"+e.getMessage());
									}
								}
							}
							// The cache file stays on disk until whoever reads the attachment
							// closes its stream.
							MyFileDataSource ds = new MyFileDataSource(cacheF,contentType);
							DataHandler datahandl = new DataHandler(ds);
							SoapAttachment myAttachment = new SoapAttachment(datahandl,datahandl.getContentType(), item.docUid(), "urn:ihe:iti:xds-b:2007","Document",false, "DocumentResponse");
							listAttachs.add(myAttachment);
							Element documentResponse = retrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "DocumentResponse");
							Element homeCommunityId = retrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "HomeCommunityId");
							Element repositoryUniqueId = retrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "RepositoryUniqueId");
							Element documentUniqueId = retrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "DocumentUniqueId");
							Element mimeType = retrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "mimeType");
							documentResponse.appendChild(homeCommunityId);
							documentResponse.appendChild(repositoryUniqueId);
							documentResponse.appendChild(documentUniqueId);
							documentResponse.appendChild(mimeType);
							homeCommunityId.setTextContent(item.hcID());
							repositoryUniqueId.setTextContent(item.repoUid());
							documentUniqueId.setTextContent(item.docUid());
							// Uses the same value as the attachment's content type, so the XML and
							// the MIME part agree.
							mimeType.setTextContent(contentType);
							retrieveDocumentSetResponse.getDocumentElement().appendChild(documentResponse);
            		}catch(Exception e){
            			e.printStackTrace();
            			if (cacheF != null) cacheF.delete();
            			trans.stl().error("retrieve via wado failed!", e);
            			trans.data().storeCachedObject("DOC_failed_retrieve_message", e.getMessage());
            			RegistryErrorList.appendChild(this.createRegistryError(e, "RetrieveImagingDocumentSetError", "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error", item.docUid(), retrieveDocumentSetResponse));
            		}
            	}
            }
        }
		// Attachments with errors give PartialSuccess; attachments without errors give Success
		// with the empty list removed; no attachments give Failure, and the error list stays even
		// if it is empty.
		if(listAttachs!=null && !listAttachs.isEmpty()){
			if (RegistryErrorList.hasChildNodes()) registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:PartialSuccess");
			else {
				registryResponse.removeChild(RegistryErrorList);
				registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
			}
		}else {
			registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");
		}
		String sinfo2 = (new SystemInfo()).memInfo();
		// The response is built here with every attachment, while each attachment's cache file
		// still exists.
		trans.data().createSetSoapRsp(retrieveDocumentSetResponse.getDocumentElement(), trans.stl(), listAttachs);
		String sinfo3 = (new SystemInfo()).memInfo();
		trans.stl().debug("start execution:\n"+sinfo1);
		trans.stl().debug("start creating soap-body:\n"+sinfo2);
		trans.stl().debug("finished creating soap-body:\n"+sinfo3);
		// Statistics are best effort: any exception here is only logged as a warning, so the
		// response already built stays in place. For example, 5 attempted items and 3 attachments
		// record 2 failed images.
		try{
			String sizeS = ""+imageSize;
			// Turns the list text "[a, b]" into "a, b".
			String repUIDS = repUIDL.toString().replace("[", "");
			repUIDS = repUIDS.replace("]", "");
			String reqTrx = SUtil.list2Str(parser.transferSyntaxUIDList());
			trans.stl().debug("DOC_retrieveLocationUId:"+repUIDS);
            trans.stl().debug("DOC_retrieveLocationUId_count:"+repUIDL.size());
            trans.stl().debug("DOC_requested_image_count:"+fnameCnt);
            trans.stl().debug("DOC_retrieve_size:"+sizeS);
            trans.stl().debug("DOC_failed_retrieve_image_count:"+(fnameCnt-listAttachs.size()));
            trans.stl().debug("DOC_reqTrx:"+reqTrx);
			trans.data().storeCachedObject("DOC_retrieveLocationUId", repUIDS);
            trans.data().storeCachedObject("DOC_retrieveLocationUId_count", repUIDL.size());
            trans.data().storeCachedObject("DOC_requested_image_count", ""+fnameCnt);
            trans.data().storeCachedObject("DOC_retrieve_size", sizeS);
            trans.data().storeCachedObject("DOC_failed_retrieve_image_count", fnameCnt-listAttachs.size());
            trans.data().storeCachedObject("DOC_reqTrx", reqTrx);
		}catch(Exception e){
			trans.stl().warn(e.getMessage());
		}
    }catch (Exception e) {
        e.printStackTrace();
        trans.data().storeCachedObject("DOC_failed_retrieve_message", e.getMessage());
        trans.stl().error(e);
        try{
	        Document failure = this.createRetrieveImagingDocumentSetError(e,  "RetrieveImagingDocumentSetError", "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error", trans.location());
	        trans.data().createSoapRsp(failure.getDocumentElement(), trans.stl());
        }catch(IOException e1) {
            e1.printStackTrace();
            trans.stl().error(e1);
            throw new SException(SExceptionInfo.UnexpectedError, e1.getMessage(), handler().buildCfgHierarchyInfo(), e1);
        }
    }
        // The handler chain always continues, whether the outcome is success, failure, or skipping
        // the request.
        return HandlerTerminationCondition.CONTINUE;
    }
    /**
     * Generate the error DOM document and return it.
     * @param exception The occurred exception.
     * @param code The oasis error type code to be set as attribute of tag RegistryError.
     * @param severity The severtity of the error to be set as attribute of tag RegistryError.
     * @param location The location of the error to be set as attribute of tag RegistryError.
     * @return The Error DOM document. Will never return null value.
     * @throws IOException If anything bad happens.
     */
    public Document createRetrieveImagingDocumentSetError(Object exception, String code, String severity, String location) throws IOException {
        // Any DOM failure is rethrown as an IOException carrying only the message, which retrieve
        // turns into an SException.
        try {
            // Here the root carries the xdsb prefix, and the error list is placed inside
            // RegistryResponse.
            Document RetrieveDocumentSetResponse = this.documentFactory.newDocumentBuilder().getDOMImplementation().createDocument("urn:ihe:iti:xds-b:2007", "xdsb:RetrieveDocumentSetResponse", null);
            Element root = RetrieveDocumentSetResponse.getDocumentElement();
            Element RegistryResponse = RetrieveDocumentSetResponse.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryResponse");
            RegistryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");
            root.appendChild(RegistryResponse);
            Element RegistryErrorList = this.createRegistryErrorList(RetrieveDocumentSetResponse);
            RegistryErrorList.appendChild(this.createRegistryError(exception, code, severity, location, RetrieveDocumentSetResponse));
            RegistryResponse.appendChild(RegistryErrorList);
            return RetrieveDocumentSetResponse;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }
    /**
     * Creates the RegistryErrorList tag and returns. You will not receive null values.
     * @param response The main document of the response.
     * @return Returns the desired tag. You will not receive null values.
     */
    private Element createRegistryErrorList(Document response) {
        // The element is returned detached; callers decide where to append it and add its
        // RegistryError children.
        Element RegistryErrorList = response.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryErrorList");
        return RegistryErrorList;
    }
    /**
     * Creates the registry error and returns
     * @param exception The occured exception or null if no one.
     * @param code The code to be used as the errorCode attribute of the RegistryError tag.
     * @param severity The severity to be used as the serverity code attribute of the RegistryError tag.
     * @param location The location to be used as the location attribute of the RegistryError tag.
     * @param response The main document of the response.
     * @return The desired tag. You will not receive null values.
     */
    private Element createRegistryError(Object exception, String code, String severity, String location, Document response) {
        Element RegistryError = response.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryError");
        RegistryError.setAttribute("codeContext", "Retrieve failed.");
        RegistryError.setAttribute("errorCode", code);
        RegistryError.setAttribute("severity", severity);
        RegistryError.setAttribute("location", location);
        // A null or non-SException argument falls to the else branch, because instanceof is false
        // for null, so the text is "[E101]".
        if (exception instanceof SException) {
            RegistryError.setTextContent(((SException)exception).getInfo().getCode());
        } else { // other exceptions
            RegistryError.setTextContent("[E101]");
        }
        return RegistryError;
    }
    /**
     * Prepare the stacktrace into a single string.
     * @param e The exception that contains the stack trace.
     * @return The string containing the whole stacktrace.
     */
    private String getStacktrace(Throwable e) {
        // Only the stack frames are written, one per line; the exception message and any cause are
        // not included.
        StringBuffer buffer = new StringBuffer();
        StackTraceElement[] ste = e.getStackTrace();
        for (int i = 0; i < ste.length; i++) {
            buffer.append(ste[i]);
            buffer.append("\n");
        }
        return buffer.toString();
    }
    /**
     * Reports the content type given by the caller instead of one derived from the file name.
     * Every stream it returns is wrapped in MyInputStream, so closing the attachment stream
     * removes the cache file.
     */
    public class MyFileDataSource extends FileDataSource {
    	private String ct = "application/octet-stream";
    	private File fname = null;
    	public MyFileDataSource(File fname, String type){
    		super(fname);
    		this.ct = type;
    		this.fname = fname;
    	}
    	@Override
    	public String getContentType() {
    		return this.ct;
    	}
    	@Override
        public InputStream getInputStream() throws IOException {
    		// Checks the outer handler's flag when the stream is opened. The cached file is parsed
    		// as a multipart body and only part 0 is returned. A body with no parts makes
    		// getBodyPart(0) throw, which is rethrown as IOException.
    		if (XDSI2WadoCacheFileHandler.this.useWadoRS){
    			// WADO-RS returns a multipart response; deliver the first part
    			try {
    				FileDataSource fds = new FileDataSource(this.fname);
    				MimeMultipart multipart = new MimeMultipart(fds);
    				int cnt = multipart.getCount();
    				System.out.println("Got MimeMultipart with "+cnt+" parts. cached-file: " + fname);
					BodyPart s = multipart.getBodyPart(0);
					InputStream in = s.getInputStream();
					// Each call returns a new wrapper, so once any returned stream is closed the
					// file is gone and later calls cannot open it.
					MyInputStream myin = new MyInputStream(in, fname);
    				return myin;
				} catch (Exception e) {
					throw new IOException(e);
				}
    		}else{
    			// A WADO-URI or mock response is the plain file contents, returned as stored.
    			InputStream in = super.getInputStream();
    			MyInputStream myin = new MyInputStream(in, fname);
    			return myin;
    		}
    	}
    }
	/**
	 * Stream that deletes the cached file when closed.
	 */
	public class MyInputStream extends InputStream {
		private InputStream orig;
		private File fname = null;
		public MyInputStream(InputStream in, File fname){
			this.orig = in;
			this.fname = fname;
		}
	    @Override
	    public int read() throws IOException {
	        return orig.read();
	    }
	    @Override
	    public int read(byte[] b) throws IOException {
	    	return orig.read(b);
	    }
	    @Override
	    public int read(byte[] b, int off, int len) throws IOException {
	    	return orig.read(b, off, len);
	    }
	    @Override
	    public void close() throws IOException {
	    	// The wrapped stream is closed before the file is deleted, so the file is not deleted
	    	// while its stream is still open.
	    	orig.close();
	    	fname.delete();
	    	System.out.println("Deleting cached-file: "+ fname);
	    }
	}
}
