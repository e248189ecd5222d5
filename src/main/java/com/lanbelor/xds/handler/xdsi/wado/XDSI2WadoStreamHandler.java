/*
 * Answers an XDS-I imaging retrieve by checking each requested DICOM instance through a QIDO query
 * and returning it as a SOAP attachment whose content is fetched by a WADO HTTP GET only when the
 * attachment stream is read. classLoaded must run first: it reads the options and fills two maps
 * from repository UID to QIDO and WADO endpoints. retrieve parses the request, resolves each
 * item's endpoints, checks the instance via _checkStatus, and builds one DocumentResponse plus one
 * MyFileDataSource attachment per item. A per-request HashMap caches QIDO results by SOP instance
 * UID and marks queried series by their UID. Errors for one item become RegistryError entries;
 * errors outside the item loop replace the whole reply with a failure document.
 */
package com.lanbelor.xds.handler.xdsi.wado;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.json.JSONArray;
import com.lanbelor.json.JSONException;
import com.lanbelor.json.JSONObject;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.susi.core.resource.dcm.DcmEndpointImpl;
import com.lanbelor.susi.core.resource.endpoint.WSEWrapped;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.http.SusiHttpClientStream;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentJSON;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.xds.handler.XdsRetrieveHandler;
import com.lanbelor.xds.handler.xdsi.dicom.QuidoQuery;
import com.lanbelor.xds.handler.xdsi.impl.SystemInfo;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.obj.XdsISeriesItem;
import com.lanbelor.xds.parser.obj.XdsIStudyItem;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XDSI retrieve with separate PACS definition with WADO and QIDO Parameter.
 * Function:
 * 
 * 1) use the parser to read the RetrieveImagingDocumentSetRequest 
 * ->  get the studyUID, seriesUID, documentUID and the repository UID 
 * 2) resolve the repository UID to a QIDO and a WADO endpoint and query the instances via QIDO. 
 * 3) retrieve the DICOM objects via WADO using HTTP GET as streamed attachments of a 
 * RetrieveDocumentSetResponse message. 
 */
public class XDSI2WadoStreamHandler extends XdsRetrieveHandler implements xdsiWado{

	
	/**
	 * Namespace-aware builder factory shared by the success response and by
	 * createRetrieveImagingDocumentSetError, so that the createElementNS calls and the rs:
	 * prefixes keep their namespaces.
	 */
	private DocumentBuilderFactory documentFactory = null;
	
	/**
	 * Repository UID (the WSE key) to QIDO endpoint; retrieve throws UnableToAccessConfigEntry
	 * when an item's repository UID has no entry.
	 */
	private HashMap<String, WSE> quidoMap = new HashMap<String, WSE>();
	/**
	 * Repository UID to WADO endpoint; unlike the QIDO map it is filled without checking active().
	 */
	private HashMap<String, WSE> wadoMap  = new HashMap<String, WSE>();
	
	
	/**
	 * Prefix of a requested transfer syntax that switches MyFileDataSource to image/jpeg and to an
	 * image-size suffix instead of a transfer syntax parameter.
	 */
	private String elgaTransferSyntax = "1.2.40.0.34.11.4000.9";
	/**
	 * When true, no transferSyntax parameter is sent to WADO, and a 406 reply ends the attempt
	 * instead of trying the next syntax.
	 */
	private boolean removeTrx = true;
	private boolean flushBuffer = true;
	/**
	 * A value above zero is set as the HTTP response buffer size at the start of retrieve; -1
	 * leaves the container default.
	 */
	private int flushBufferSize = -1;
	
	/**
	 * Reads handler attributes and builds both endpoint maps; it must run before retrieve, which
	 * only reads these fields. A blank defaultTx is turned into null, so later code only has to
	 * test for null.
	 */
	@Override
	public void classLoaded() throws CodeSystemException {
        super.classLoaded();
        this.flushBuffer  = handler().getAttrValBool("flushBuffer", false);
        this.flushBufferSize  = handler().getAttrValInt("flushBufferSize", -1);
        this.removeTrx  = handler().getAttrValBool("removeTrx", true);
        this.defaultTx = handler().getAttrVal("defaultTx", null);
        if(this.defaultTx!=null){
        	if(this.defaultTx.trim().length()==0) this.defaultTx=null;
        }
  
        // create map from repo UID to WSE; HashMap<repoUID, WSE>
        CodeObject query = handler().getCL("qidoEndpoints");
        // Only active QIDO entries are put in the map, so a repository whose QIDO entry is
        // inactive fails resolution in retrieve.
        if(query!=null){
        	List<WSE> list = new IteratorCOBImpl(WSE.class, query.getChilds()).getList();
        	for (WSE wse : list) {
        		if(!wse.active()) continue; // skip inactive WSE 
        		quidoMap.put(wse.getWseKey(), wse);
        	}
        }
        
        // create map from repo UID to WSE; HashMap<repoUID, WSE>
        CodeObject wado = handler().getCL("wadoEndpoints");
        // A later entry with the same WSE key replaces an earlier one in HashMap.put, in both
        // maps.
        List<WSE> list = new IteratorCOBImpl(WSE.class, wado.getChilds()).getList();
		for (WSE wse : list) {
			wadoMap.put(wse.getWseKey(), wse);
		}	
    }


	private String defaultTx = null;
	
    
	/**
	 * Setting namespace awareness here, once, covers every document built by this handler
	 * instance.
	 */
	public  XDSI2WadoStreamHandler() {
		documentFactory = DocumentBuilderFactory.newInstance();
		documentFactory.setNamespaceAware(true);
	}
	
	/**
	 * Reads the first value of a DICOM JSON attribute, in the shape {"tag": {"Value": [...]}}. A
	 * string is returned as it is; a number goes through getInt and becomes its decimal text, e.g.
	 * 512 gives "512". An empty or absent Value array gives null. Any other element type, and any
	 * exception inside, is rethrown as a plain Exception whose message names the tag.
	 */
	private String _readTag(JSONObject dcmData, String tag, STL stl) throws Exception{
		try{
			String value = null;
			JSONObject tagObj = dcmData.getJSONObject(tag);
			if(tagObj==null) return null;
			
			JSONArray values = tagObj.getJSONArray("Value");
			if(values!=null && values.length()>0){
				Object first = values.get(0);
				if(first instanceof String) {
					value= values.getString(0);
				}else if(first instanceof Number) {
					value= "" + values.getInt(0);
				}else {
					throw new JSONException("Error reading Tag ["+tag+"] -> JSONArray[0] unknown type [" + values.getClass().getSimpleName() + "]");
				}
			}
			return value;
		} catch (Exception e) {
			throw new Exception("Error reading Tag ["+tag+"]:" + e.getMessage());
		}
	}
	

	/**
	 * Cached facts about one SOP instance; the same map also holds series UIDs mapped to
	 * themselves, so readers must check the value type before casting.
	 */
	public class ReportInfo{
		public String sopInstUID = "";
		public String sopClassUID = "";
		/**
		 * Set only by _checkStatus after all checks pass; the summary in retrieve counts only
		 * loaded entries, so cached instances of a series that were not requested are left out.
		 */
		public boolean isLoaded = false;
		public String repoUID = "";
		
		public ReportInfo(String sopInstUID, String sopClassUID) {
			super();
			this.sopInstUID = sopInstUID;
			this.sopClassUID = sopClassUID;
		} 
	}

	/**
	 * Builds a ReportInfo from the DICOM SOP Class UID (00080016) and SOP Instance UID (00080018)
	 * attributes; an error while reading either tag propagates from _readTag to the caller.
	 */
	private ReportInfo _createInfo(JSONObject dcmData, STL stl) throws Exception{
		String sopClassUID = _readTag(dcmData, "00080016", stl);
		String sopInst = _readTag(dcmData, "00080018", stl);
		try{
			stl.debug("sopInst [" + sopInst + "] sopClassUID [" + sopClassUID + "].");
			return new ReportInfo(sopInst, sopClassUID);
		} catch (Exception e) {
			stl.warn(e.getMessage());
		}
		return new ReportInfo(sopInst, sopClassUID);
	}
	
	
	/**
	 * Loads every instance of a series into the container; the lookup is done by QIDO alone.
	 */
	private boolean _queryInstancesBySeries(HashMap<String, Object> container, XdsTransactionInstance trans, WSE quidoWSE, DcmEndpointImpl cfindWSE, String studyUID, String serUID) throws Exception{
		boolean found = false;
		found = _queryInstancesBySeriesQuido(container, trans, quidoWSE, studyUID, serUID);
		return found;
	}	
	
	
	/**
	 * Runs one QIDO query for all instances of a series and stores a ReportInfo per SOP instance
	 * UID. Returns true when at least one instance came back. The part opened at the start is
	 * closed in finally, including on the early return and on exceptions.
	 */
	private boolean _queryInstancesBySeriesQuido(HashMap<String, Object> container, XdsTransactionInstance trans, WSE quidoWSE, String studyUID, String serUID) throws Exception{
		trans.stl().startPart("_queryInstancesBySeriesQuido", " study:"+studyUID+" ser:"+serUID);
		trans.stl().info("_queryInstancesBySeriesQuido study:"+studyUID+" ser:"+serUID);
		
		String aet = null;
		boolean found = false;
		try{
			JSONArray data = null;
			trans.stl().debug("QUIDO: studyUID:" + studyUID + ": ser:" + serUID + ":");
			QuidoQuery quido = new QuidoQuery(trans, quidoWSE, null);
			data = quido.queryInstanceBySeriesUID(studyUID, serUID, false, aet);
			// On an empty result the series marker is not stored, so every later item of that
			// series queries QIDO again.
			if(data==null || data.length()==0){
				return found;
			}
			for (int i = 0; i < data.length(); i++) {
				JSONObject dcmData = data.getJSONObject(i);
				ReportInfo info = _createInfo(dcmData, trans.stl() );
				// A duplicate SOP instance UID in the reply replaces the earlier entry.
				container.put(info.sopInstUID, info);
				found=true;
			}
			trans.stl().debug("Found " + container.size() + " Instances for study with UID ["+studyUID+"] , SeriesInstanceUID ["+serUID+"] ");
			// The series UID is stored as a marker key; _checkStatus tests for it to skip the
			// series query for the next items of the same series.
			container.put(serUID, serUID);
		}finally{
			trans.stl().stopActPart();
		}
		return found;
	}
	
	
	/**
	 * Single-instance lookup used when an instance is missing from the series cache; a null result
	 * is turned into an exception that names the UIDs and the QIDO URL.
	 */
	private ReportInfo _queryInstanceByInstanceUID(XdsTransactionInstance trans, WSE quidoWSE, DcmEndpointImpl cfindWSE, String studyUID, String serUID, String sopUID) throws Exception {
		
		ReportInfo info = null;
		
		String aet = null;
		info = _queryInstanceByInstanceUIDQuido(trans, quidoWSE, studyUID, serUID, sopUID, aet);
			
		if (info==null) {
			throw new Exception("Quido returns no data for StudyInstanceUID ["+ studyUID + "], SeriesInstanceUID [" + serUID + "] SopInstance ["+sopUID+"] url ["+quidoWSE.url()+"]");
		}
		return info;
	}	
	
		
	/**
	 * Queries QIDO for one instance and builds its ReportInfo from the first element of the reply;
	 * extra elements are ignored.
	 */
	private ReportInfo _queryInstanceByInstanceUIDQuido(XdsTransactionInstance trans, WSE quidoWSE, String studyUID, String serUID, String sopUID, String aet) throws Exception {
		trans.stl().startPart("_queryInstanceByInstanceUIDQuido", sopUID);
		try{
			JSONArray data = null;
			QuidoQuery quido = new QuidoQuery(trans, quidoWSE, null);
			data = quido.queryInstance(studyUID, serUID, sopUID, false, aet);			
			if(data==null || data.length()==0){
				// An empty reply throws here, so the null check in the caller is only reached if
				// _createInfo itself returns null.
				throw new Exception("QUIDO returns no data for SOPInstanceUID ["+sopUID+"] " + "(" + quidoWSE + ")");
			}
			// Failure to log the JSON reply is only printed, so the lookup still succeeds.
			JSONObject dcmData = data.getJSONObject(0);
			try{
				trans.stl().addContent(STLLevel.DEBUG, new STLContentJSON(dcmData, "QIDO-Response"));
			}catch (Exception e) {
				e.printStackTrace();
			}
			return _createInfo(dcmData, trans.stl() );
		}finally{
			trans.stl().stopActPart();
		}
	}	

	
	/**
	 * Makes sure one requested instance exists before its attachment is built: the series is
	 * queried once, then the cache is used, and only on a cache miss is a single-instance query
	 * run. Any failed check throws, and retrieve turns that into a RegistryError for this item.
	 */
	private void _checkStatus(HashMap<String, Object> containerSopInst, XdsTransactionInstance trans, WSE quidoWSE, DcmEndpointImpl cfindWSE, String studyUID, String serUID, String sopUID, List<String> transferSyntaxUIDList, String repoUID) throws Exception{
		trans.stl().debug("Start Query for SOPInstanceUID ["+sopUID+"]");
		
		if ( ! containerSopInst.containsKey(serUID)) {
			_queryInstancesBySeries(containerSopInst, trans, quidoWSE, cfindWSE, studyUID, serUID);	
		}
		
		ReportInfo info = null;
		// The single-instance result is also cached, so a repeated request for the same UID in the
		// same request needs no new query.
		if (containerSopInst.containsKey(sopUID)) {
			info = (ReportInfo) containerSopInst.get(sopUID);
			trans.stl().info(" found sopUID ["+ sopUID +"] in Cache, no Query necessary.");
		} else {
			trans.stl().info("** sopUID ["+ sopUID +"] NOT found in Cache, Query necessary.");
			info = _queryInstanceByInstanceUID(trans, quidoWSE, cfindWSE, studyUID, serUID, sopUID);
			containerSopInst.put(sopUID, info);
		}
		
		// An instance whose class or instance UID could not be read is rejected before any
		// attachment is built.
		if ( info == null || info.sopClassUID == null || info.sopClassUID.length() == 0) {
			throw new Exception("1) Can't find Dicom Object with id ["+sopUID+"]");
		}
		if ( info.sopInstUID == null || info.sopInstUID.length() == 0) {
			throw new Exception("2) Can't find Dicom Object with id ["+sopUID+"]");
		}
		trans.stl().info("sopClass ["+ info.sopClassUID +"] sopInstUID ["+ info.sopInstUID +"]");
		trans.stl().addIndexIDs(info.sopInstUID);
		
		// Guards against the query returning a different instance than the one requested.
		if (!sopUID.equals(info.sopInstUID) ) {
			throw new Exception("3) SOPUID missmatch Query.["+info.sopInstUID+"] != retrieve.["+sopUID+"]");
		}
		// Marking only after every check has passed keeps failed instances out of the summary
		// lists built at the end of retrieve.
		info.isLoaded = true;
		info.repoUID=repoUID;
	}	
	
	


    /**
     * Builds the RetrieveDocumentSetResponse with one DocumentResponse and one attachment per item
     * that passes its check; the attachment data is fetched later, when its stream is read.
     * Exceptions outside the per-item block produce a failure document instead. Both paths return
     * CONTINUE.
     */
    @Override
    public HandlerTerminationCondition retrieve(XdsTransactionInstance trans) throws SException {
    	trans.stl().debug(handler().buildCfgHierarchyInfo() +" start to retrieve DICOM images using WADO (Stream)");
    	// Setting the buffer size has to happen before anything is written to the HTTP response; a
    	// failure is logged as a warning and the retrieve goes on.
    	if(this.flushBufferSize>0) {
    		try{
	    		trans.stl().info("old BufferSize = "+ trans.data().httpRsp().getBufferSize());
	    		trans.data().httpRsp().setBufferSize(flushBufferSize);
	    		trans.stl().info("new BufferSize = "+ trans.data().httpRsp().getBufferSize());
    		}catch (Exception e) {
    			trans.stl().warn("flushBuffer/flush exception:"+e.getMessage());
    			trans.stl().log(STLLevel.WARN, new STLException(e) );
			}
    		
    	}
    	
    	// Start time for DOC_header_creation_time, which measures building the response envelope,
    	// not the WADO transfer.
    	double startT = System.currentTimeMillis();
    	String sinfo1 = new SystemInfo().memInfo();
		try {
			XdsRetrieveRqParser parser = trans.retrieveRequestParser();			
			// Any other retrieve type is answered through the outer catch with a SOAP failure
			// document.
			if (parser.type().equals(XdsRetrieveRqParser.XdsRetrievType.RetrieveImagingDocumentSetRequest)==false) {
				throw new SException(SExceptionInfoSoap.SoapActionNotSupported, 
						"only support RetrieveImagingDocumentSetRequest - received:"+trans.data().soapActionRqStr(), handler().buildCfgHierarchyInfo());
			}
			
			// If an earlier step cached Rad69ToWadoRequest with a value other than "1", this
			// handler leaves the request alone; with no value or "1" it handles it.
			// DOC_rad69ToWadoRequest records which case applied.
			Object val = trans.data().getCachedObject("Rad69ToWadoRequest");
            if (val != null  &&  !"1".equals(val)) {
            	// rad69 interceptor found and not activated 
            	trans.data().storeCachedObject("DOC_rad69ToWadoRequest", "0");
            	trans.stl().info("Handler will nit prosess this request, Rad69ToWadoRequest ["+val+"].");
            	return HandlerTerminationCondition.CONTINUE;
            } else {
            	// no rad69 interceptor called or interceptor activated
            	trans.data().storeCachedObject("DOC_rad69ToWadoRequest", "1");
            }
			
			List<SoapAttachment> listAttachs = new ArrayList<SoapAttachment>();
			
			
			//Build RetrieveDocumentSetResponse Element
			Document retrieveDocumentSetResponse= documentFactory.newDocumentBuilder().getDOMImplementation().createDocument("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetResponse", null);	 
			// Status starts as Success and is set again after the loop from the number of
			// attachments and errors.
			Element registryResponse = retrieveDocumentSetResponse.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryResponse");
			registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
			retrieveDocumentSetResponse.getDocumentElement().appendChild(registryResponse);
			
			// The error list is attached now and removed after the loop if it stays empty.
			Element RegistryErrorList = createRegistryErrorList(retrieveDocumentSetResponse);
			registryResponse.appendChild(RegistryErrorList);
			
			// A configured defaultTx must be among the requested transfer syntaxes, otherwise the
			// whole request fails through the outer catch.
			if(defaultTx!=null) {
				if(parser.transferSyntaxUIDList().contains(defaultTx) == false) {
					throw new SException(SExceptionInfoXDS.UnsupportedEncoding, "Missing Transfersyntax ["+defaultTx+"]");
				}
			}
							
			List<XdsIStudyItem> studies = parser.studies();
			int requestedPicCnt = 0;
			// Per-request cache shared by every item, so instances of one series cost a single
			// QIDO query.
			HashMap<String, Object> containerSopInst = new HashMap<String, Object>();
			for (XdsIStudyItem study:studies) {
				trans.stl().addIndexIDs(study.studyInstanceUID());
				for (XdsISeriesItem series:study.series()) {
					for(XdsRetrieveItem item:series.items()) {
						requestedPicCnt++;
						//resolve REpoUID to WadoURL
						String repoUID = item.repoUid();
						trans.stl().debug("Try to resolve repUID [" + repoUID + "] to Wado and Query- URL");
						WSE repOID2QidoURLWSE = null;
						WSE repOID2WadoURLWSE = null;
						// A missing QIDO or WADO mapping throws outside the per-item try, so it
						// aborts the whole request, not just this item.
						repOID2QidoURLWSE = this.quidoMap.get(repoUID);
						if (repOID2QidoURLWSE==null){
							throw new SException(SExceptionInfoSoap.UnableToAccessConfigEntry,
										 "resolve repositoryUID [" + repoUID +"] to QIDOURL failed.",
										 handler().buildCfgHierarchyInfo());
						}
						
						repOID2WadoURLWSE = this.wadoMap.get(repoUID);
						if (repOID2WadoURLWSE==null) {
							throw new SException(SExceptionInfoSoap.UnableToAccessConfigEntry,
										"resolve repositoryUID [" + repoUID +"] to WadoRS-Retrieve-URL failed.",
										handler().buildCfgHierarchyInfo());
						}
						// From here each failure is limited to this item: it becomes a
						// RegistryError and the loop goes on with the next item.
						try {							
							
						// Query from QIDO
						if(repOID2QidoURLWSE!=null){
							trans.stl().debug("used Quido URL for repoUID [" + repoUID + "] ->  [" + repOID2QidoURLWSE.url() + "] ");
						}
						trans.stl().debug("used WadoURL for repoUID [" + repoUID + "] -> [" + repOID2WadoURLWSE.url() + "]");
						// The instance check uses only QIDO; the WADO fetch happens later when the
						// attachment stream is read.
						_checkStatus(containerSopInst, trans, repOID2QidoURLWSE, null, study.studyInstanceUID(), series.seriesInstanceUID(), item.docUid(), parser.transferSyntaxUIDList(), repoUID);
						
						// Overwritten for each item that reaches this line, so it ends up holding
						// the host of the last such item.
						trans.data().storeCachedObject("DOC_retrieve_location_host", repOID2WadoURLWSE.URL().getHost());
						
						// The data source only keeps the UIDs and the endpoint; no WADO request is
						// sent while the response is built.
						MyFileDataSource ds = new MyFileDataSource(study.studyInstanceUID(), series.seriesInstanceUID(), item.docUid(), repOID2WadoURLWSE, parser.transferSyntaxUIDList(), trans);
						DataHandler datahandl = new DataHandler(ds);
						// The document UID is passed along with the attachment; the same UID goes
						// into the DocumentUniqueId element below.
						SoapAttachment myAttachment = new SoapAttachment(datahandl, datahandl.getContentType(), item.docUid(), "urn:ihe:iti:xds-b:2007", "Document", false, "DocumentResponse");
						listAttachs.add(myAttachment);
						
						//Build DocumentResponse Element
						Element documentResponse = retrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "DocumentResponse");
						Element homeCommunityId = retrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "HomeCommunityId");
						Element repositoryUniqueId = retrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "RepositoryUniqueId");
						Element documentUniqueId = retrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "DocumentUniqueId");
						Element mimeType = retrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "mimeType");
						documentResponse.appendChild(homeCommunityId);
						documentResponse.appendChild(repositoryUniqueId);
						documentResponse.appendChild(documentUniqueId);
						documentResponse.appendChild(mimeType);
						// The mime type comes from the data source, so a request with the
						// size-prefixed transfer syntax gets image/jpeg here.
						homeCommunityId.setTextContent(item.hcID());
						repositoryUniqueId.setTextContent(item.repoUid());
						documentUniqueId.setTextContent(item.docUid());
						mimeType.setTextContent(ds.getContentType());
						retrieveDocumentSetResponse.getDocumentElement().appendChild(documentResponse);
						}catch (Exception e) {
							e.printStackTrace();  // report the failed item and continue with the next one
							trans.stl().error("retrieve failed!", e); 
							// The document UID is used as the error location, so the caller can
							// tell which item failed.
							RegistryErrorList.appendChild(this.createRegistryError(e, "RetrieveImagingDocumentSetError", "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error", item.docUid(), retrieveDocumentSetResponse));
						}

					}
				}
			}
			
			// Example: 3 items with 1 failing check gives 2 attachments and 1 error, so
			// PartialSuccess; 0 attachments gives Failure; 3 with no errors gives Success and no
			// error list.
			if ( listAttachs == null || listAttachs.isEmpty()) {
				registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");  	
			} else {
				if(RegistryErrorList.hasChildNodes()){
					registryResponse.setAttribute("status", "urn:ihe:iti:2007:ResponseStatusType:PartialSuccess");  	
				} else {
					registryResponse.removeChild(RegistryErrorList);
					registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
				}
			}
			
			String sinfo2 = new SystemInfo().memInfo();
			trans.data().createSetSoapRsp(retrieveDocumentSetResponse.getDocumentElement(), trans.stl(), listAttachs);
			String sinfo3 = new SystemInfo().memInfo();
			
			trans.stl().debug("start execution:\n"+sinfo1);
			trans.stl().debug("start creating soap-body:\n"+sinfo2);
			trans.stl().debug("finished creating soap-body:\n"+sinfo3);
			
			// Builds distinct lists of SOP classes and repository UIDs from the loaded ReportInfo
			// entries; series marker strings are skipped by the type test.
			List<String> sopClassL = new ArrayList<String>();
			List<String> repUIDL = new ArrayList<String>();
			for(Map.Entry<String, Object> entry : containerSopInst.entrySet()) {
				if(entry.getValue() instanceof ReportInfo == false) continue; 
				ReportInfo info = (ReportInfo) entry.getValue();
				if(info.isLoaded==false) continue; 
				if(!sopClassL.contains(info.sopClassUID)) sopClassL.add(info.sopClassUID);
				if(!repUIDL.contains(info.repoUID)) repUIDL.add(info.repoUID);
			}
				
			double stopT = System.currentTimeMillis();
			try{
				// List.toString gives "[a, b]"; stripping the brackets leaves "a, b" for the log
				// and the cached values.
				String sopClassLS= sopClassL.toString().replace("[", "");
				sopClassLS = sopClassLS.replace("]", "");
				String repUIDS = repUIDL.toString().replace("[", "");
				repUIDS = repUIDS.replace("]", "");
				String reqTrx = SUtil.list2Str(parser.transferSyntaxUIDList());
				trans.stl().debug("DOC_header_creation_time:"+(stopT-startT));
				trans.stl().debug("DOC_retrieve_sopClasses:"+sopClassLS);
				trans.stl().debug("DOC_retrieveLocationUId:"+repUIDS);
				trans.stl().debug("DOC_retrieveLocationUId_count:"+repUIDL.size());
				trans.stl().debug("DOC_requested_image_count:"+requestedPicCnt);
				trans.stl().debug("DOC_failed_retrieve_image_count:"+(requestedPicCnt-listAttachs.size()));
				trans.stl().debug("DOC_reqTrx:"+reqTrx);
				
				trans.data().storeCachedObject("DOC_header_creation_time:", ""+(stopT-startT));
				trans.data().storeCachedObject("DOC_retrieve_sopClasses", sopClassLS);
				trans.data().storeCachedObject("DOC_retrieveLocationUId_count", repUIDL.size());
				
				trans.data().storeCachedObject("DOC_retrieveLocationUId", repUIDS);
				trans.data().storeCachedObject("DOC_requested_image_count", "" + requestedPicCnt);
				// Counts items without an attachment; errors that happen later while streaming
				// WADO data are not included.
				trans.data().storeCachedObject("DOC_failed_retrieve_image_count", (requestedPicCnt-listAttachs.size()));
				trans.data().storeCachedObject("DOC_reqTrx", reqTrx);
			}catch (Exception e) {
				trans.stl().warn(e.getMessage());
			}
			
   
		} catch (Exception e){
			// Error path: the failure document carries the transaction location, and it replaces
			// the SOAP response; only a failure to build that document propagates as an
			// SException.
			e.printStackTrace();
			trans.stl().error(e);
			Document failure;
			try {
				failure = createRetrieveImagingDocumentSetError(e, "RetrieveImagingDocumentSetError", "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error", trans.location());
				trans.data().soapRspMessage(trans.data().createSoapRsp(failure.getDocumentElement(), trans.stl()));
			} catch (IOException e1) {
				e1.printStackTrace();
				trans.stl().error(e1);
				throw new SException(SExceptionInfo.UnexpectedError, e1.getMessage(), handler().buildCfgHierarchyInfo(), e1);
			}
		}
		trans.stl().info("End of handler XDSI2WadoStreamHandler2");
		return HandlerTerminationCondition.CONTINUE;
    }

    
    
    /**
     * Builds a complete failure response with one RegistryError and status Failure. Any exception
     * while building it is rethrown as an IOException that keeps only the message.
     */
    public Document createRetrieveImagingDocumentSetError(Object exception, String code, String severity, String location) throws IOException {
		Element RegistryErrorList;
		Element root;
		try{
			//Build RetrieveDocumentSetResponse Element
			Document RetrieveDocumentSetResponse= documentFactory.newDocumentBuilder().getDOMImplementation().createDocument("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetResponse", null);	
			root = RetrieveDocumentSetResponse.getDocumentElement();
			Element RegistryResponse = RetrieveDocumentSetResponse.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryResponse");
			RegistryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");
			root.appendChild(RegistryResponse);
			RegistryErrorList= createRegistryErrorList(RetrieveDocumentSetResponse);
			RegistryErrorList.appendChild(createRegistryError(exception, code, severity, location, RetrieveDocumentSetResponse));
			RegistryResponse.appendChild(RegistryErrorList);		
			return RetrieveDocumentSetResponse;
		
		}catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * The list starts empty; callers add RegistryError children and decide whether to keep it.
	 */
	private Element createRegistryErrorList(Document response) {
		Element RegistryErrorList = response.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryErrorList");	
		return RegistryErrorList;
	}
		
	/**
	 * Builds one RegistryError element. For an SException the given code is replaced by the code
	 * from its info object; codeContext is always "Retrieve failed.".
	 */
	private Element createRegistryError(Object exception, String code, String severity, String location, Document response) {
		String context = "Retrieve failed.";
		if (exception instanceof SException) {
			SException ex = ((SException)exception);
			code=ex.getIntInfo().getCode();
		}
		
		Element RegistryError= response.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryError");	
		RegistryError.setAttribute("codeContext", context);
		RegistryError.setAttribute("errorCode", code);
		RegistryError.setAttribute("severity", severity);
		RegistryError.setAttribute("location", location);
		return RegistryError;
	}
    
    
	/**
	 * Attachment source for one instance that only opens the WADO connection when getInputStream
	 * is called. The constructor picks content type and image size from the requested transfer
	 * syntaxes; getInputStream tries them in order.
	 */
	public class MyFileDataSource implements DataSource {

		/**
		 * Default content type; the constructor switches it to image/jpeg when a size-prefixed
		 * syntax is requested.
		 */
		private String contentType 	= "application/dicom";
		private XdsTransactionInstance trans = null;
		private WSE wadoWSE 		= null;
		private String styUID		= null;
		private String serUID 		= null;
		private String sopUID		= null;
		private String rows		= null;
		private String columns		= null;
		private List<String> newTransferSyntaxUIDL = null;
		
		public MyFileDataSource(String styUID, String serUID, String sopUID, WSE wadoWSE, List<String> newTransferSyntaxUIDL, XdsTransactionInstance trans) {
			this.styUID = styUID;
			this.serUID = serUID;
			this.sopUID = sopUID;
			this.trans= trans;
			this.wadoWSE = wadoWSE;
			this.newTransferSyntaxUIDL=newTransferSyntaxUIDL;
			_setContentType("application/dicom");
			 
			 
			// Example: "1.2.40.0.34.11.4000.9.512" loses the prefix to leave ".512", then the dots
			// to leave "512", so rows and columns are "512". With no suffix the size stays null
			// but the content type still becomes image/jpeg.
			for (String transferSyntax : newTransferSyntaxUIDL) {
				if(transferSyntax.startsWith(elgaTransferSyntax)) {
					// the suffix after the ELGA transfer syntax is the requested image size
					transferSyntax = transferSyntax.replaceAll(elgaTransferSyntax, "");
					transferSyntax = transferSyntax.replaceAll("\\.", "");
					if(transferSyntax.isEmpty()==false) {
						rows=transferSyntax;
						columns=transferSyntax;
					}
					_setContentType("image/jpeg");
				}
			}
			
		}

		private void _setContentType(String ct){
			this.contentType= ct;
		}

		@Override
		public String getContentType() {
			return contentType;
		}

		/**
		 * Optionally flushes the HTTP response before each fetch, so parts already written go out
		 * before the next WADO transfer starts. Then it returns the first stream that opens. Every
		 * failure path logs and returns a one-byte stream instead of throwing.
		 */
		@Override
		public InputStream getInputStream() throws IOException {
			try{
				if (flushBuffer){
		    		if(trans.data().httpRsp()!=null && trans.data().httpRsp().getOutputStream()!=null){
						try{
							trans.data().httpRsp().flushBuffer();
							trans.data().httpRsp().getOutputStream().flush();
							trans.stl().debug("flush and flushBuffer. ");
						}catch (Exception e) {
							trans.stl().warn("flushBuffer/flush exception:"+e.getMessage());
							trans.stl().log(STLLevel.WARN, new STLException(e) );
						}
	    			} 
		    		else trans.stl().warn("No flush trans.data().httpRsp() is null [" + (trans.data().httpRsp()==null) + "]");
	    		}
    		}catch (Exception e) {
				trans.stl().warn("flush error: "+ e.getMessage());
			}
			
			
			for (int i=0; i<this.newTransferSyntaxUIDL.size(); i++) {
				try {
					// A configured defaultTx replaces the requested syntaxes, so only one attempt
					// is made.
					if(defaultTx!=null){
						return _getInputStream(defaultTx);
					}
					return _getInputStream(this.newTransferSyntaxUIDL.get(i));
				} catch (NotAcceptable e) {
					// The next syntax is tried only when no image size is set, no defaultTx is
					// configured and removeTrx is false, because only then does the transfer
					// syntax change the URL.
					if( (this.rows==null) && (defaultTx==null) && (removeTrx==false)){
						trans.stl().info("Try same instance with another trx.");
						continue;
					}
					else{ 
						trans.stl().error("0) Retrieve error ["+e.getMessage()+"] for sopUID ["+sopUID+"] serUID ["+serUID+"] styUID ["+styUID+"].");
						return new ByteArrayInputStream(new byte[1]);		
					}
				} catch (Exception e) {
					trans.stl().error("1) Retrieve error ["+e.getMessage()+"] for sopUID ["+sopUID+"] serUID ["+serUID+"] styUID ["+styUID+"].");
					return new ByteArrayInputStream(new byte[1]);
				}
			}
			// Reached when every syntax got a 406 reply, or when the request listed no syntaxes at
			// all.
			trans.stl().error("2) Retrieve error ["+this.newTransferSyntaxUIDL+"] for sopUID ["+sopUID+"] serUID ["+serUID+"] styUID ["+styUID+"].");
			return new ByteArrayInputStream(new byte[1]);
		
		}
		
		
		/**
		 * Marks a 406 reply so that getInputStream can tell it apart from other failures and try
		 * another syntax.
		 */
		@SuppressWarnings("serial")
		private class NotAcceptable extends Exception{

			public NotAcceptable(String txt){
				super(txt);
			}
			
			
		}
		
		
		/**
		 * Builds a WADO-URI GET for one instance and returns the response body wrapped in
		 * MyInputStream; exceptions are logged and rethrown.
		 */
		public InputStream _getInputStream(String tsx) throws Exception {
			try{
				String requestedTrx="";
				String reqContentType = "&contentType=application/dicom";
				// With an image size, contentType and transferSyntax are left out, and rows and
				// columns are sent instead.
				if(rows!=null){
					requestedTrx = "";
					reqContentType="";
				}else{
					reqContentType = "&contentType=application/dicom";
					if(removeTrx) requestedTrx = "";
					else requestedTrx = (tsx != null && tsx.trim().length() > 0) ? "&transferSyntax=" + tsx : "";
				}
				String wadourl = wadoWSE.url() + "?requestType=WADO" + reqContentType + "&studyUID=" + styUID + "&seriesUID=" + serUID + "&objectUID=" + sopUID + requestedTrx + ((rows!=null)?"&rows="+rows:"")+ ((columns!=null)?"&columns="+columns:"");	
				
				SusiHttpClientStream httpClient = new SusiHttpClientStream(wadoWSE, trans.stl(), "XdsISourceRetrieve", null, false);
				trans.stl().info("retrieve:"+wadourl);
				// The WSE is wrapped with the built URL, so the request goes to this URL and not
				// to the configured base URL.
				HttpURLConnection httpConnection = httpClient.connect(new WSEWrapped(wadoWSE, wadourl), SusiHttpClientStream.HttpMethod.GET);
				InputStream dcmDataIn = null;
				try {			
					dcmDataIn = httpClient.process(null);
				}catch (Exception e) {
					// On failure the stream and the connection are released before the status is
					// checked; a 406 becomes NotAcceptable and anything else is rethrown.
					if(dcmDataIn!=null) dcmDataIn.close();
					try {
						if(httpConnection!=null) httpConnection.disconnect();
					}catch (Exception e2) {
						trans.stl().error("closing http connection error:"+e2.getMessage());
					}
					// 406: requested transfer syntax not acceptable
					if(httpClient.lastHttpRspStatus()==406) {
						throw new NotAcceptable(httpClient.lastHttpRspMessage()+" "+httpClient.lastHttpRspStatus());
					}
					throw e;
				}
				// The caller owns the returned stream; closing it closes the HTTP stream and logs
				// the close.
				MyInputStream myin = new MyInputStream(dcmDataIn, trans.stl());
				return myin;
	
			}catch (Exception e) {
				trans.stl().error(e);
				throw e;
			}		
		}		

		/**
		 * No name is given for the attachment source.
		 */
		@Override
		public String getName() {
			return null;
		}

		/**
		 * The source is read-only; there is no output stream.
		 */
		@Override
		public OutputStream getOutputStream() throws IOException {
			return null;
		}
	}
	
	/**
	 * Thin wrapper that passes bytes through from the HTTP stream and logs when it is closed.
	 */
	public class MyInputStream extends InputStream{
		
		private InputStream orig;
		private STL stl;
		
		public MyInputStream(InputStream in, STL stl){
			this.orig=in; 
			this.stl=stl;
		}
		
		/**
		 * Only the single-byte read is overridden, so bulk reads go through InputStream's default,
		 * which calls this method once per byte.
		 */
		@Override
		public int read() throws IOException {
			int ret= orig.read();
			return ret;
		}
		
		/**
		 * The log line uses the hash code of the wrapped stream to link the close to its stream.
		 */
		@Override
		public void close() throws IOException {
			orig.close();
			stl.debug("close HTTP-Inputstream ["+orig.hashCode()+"]");
		}
		
	}
	
	
}
