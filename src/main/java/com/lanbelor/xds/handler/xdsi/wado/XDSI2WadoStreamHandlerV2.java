/*
 * Answers an imaging document-set retrieve by writing a multipart/related XOP reply straight to
 * the HTTP output: first a SOAP part that lists every accepted image, then one binary part per
 * accepted image, fetched by WADO GET. classLoaded maps repository UIDs to QIDO and WADO
 * endpoints. For each requested item, retrieve calls _createResponse, which checks the item
 * through QIDO (_checkStatus), can probe its transfer syntax (_checkTxFor), and registers a
 * MyFileDataSource that is opened only when retrieve copies the attachment out. A request-local
 * map caches QIDO results. A transaction cache entry, keyed by TRX_SER_PREFIX plus the series UID,
 * carries a transfer-syntax override from _checkTxFor to the data source.
 */
package com.lanbelor.xds.handler.xdsi.wado;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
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
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.xds.handler.XdsRetrieveHandler;
import com.lanbelor.xds.handler.xdsi.dicom.QuidoQuery;
import com.lanbelor.xds.handler.xdsi.dicom.sr.SrRenderer;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.obj.XdsISeriesItem;
import com.lanbelor.xds.parser.obj.XdsIStudyItem;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.xml.serialize.OutputFormat;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.util.StreamUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration is read once in classLoaded into the instance fields. Everything that belongs to
 * one request lives in locals, in the transaction, or in the inner data sources.
 */
public class XDSI2WadoStreamHandlerV2 extends XdsRetrieveHandler {
	/**
	 * Created in the constructor and shared by both response builders. It is namespace-aware
	 * because every element is created with createElementNS.
	 */
	private DocumentBuilderFactory documentFactory = null;
	
	/**
	 * Keyed by each endpoint's WSE key, which _createResponse looks up by repository UID. Only
	 * active entries are added. If qidoEndpoints is absent, the map stays empty and every item
	 * fails with a config error.
	 */
	private HashMap<String, WSE> quidoMap = new HashMap<String,WSE>();
	/**
	 * Filled from wadoEndpoints without the active() filter used for the QIDO map. A repository
	 * UID must be present in both maps before an item is served.
	 */
	private HashMap<String, WSE> wadoMap  = new HashMap<String,WSE>();
	
	/**
	 * An entry in the requested transfer-syntax list that starts with this prefix asks for
	 * rendered output. The digits after the prefix give the size, as parsed by _getJpgRows.
	 */
	private String elgaTransferSyntax = "1.2.40.0.34.11.4000.9";
	
	/**
	 * Fallback syntax for _checkTxFor, used when the server's syntax was not requested but this
	 * one was. A blank config value is turned into null, which disables the fallback.
	 */
	private String defaultTx = null;
	/**
	 * When false, _checkTxFor returns at once and no probe request is sent.
	 */
	private boolean checkTransferSyntax = false;
	/**
	 * classLoaded overwrites this with the config value, whose default there is false.
	 */
	private boolean flushBuffer = true;
	/**
	 * Only a positive value is applied, in retrieve, as the response buffer size.
	 */
	private int flushBufferSize = -1;
	/**
	 * SR rendering needs this switch plus workkDir and pgrNamePath. All three are checked by
	 * _isSRRenderedActive.
	 */
	private boolean isSrRenderActive = false;
	private String workkDir = null;
	private String pgrNamePath = null;
	
	/**
	 * Prefix for the transaction cache key, followed by the series UID. _checkTxFor writes it and
	 * MyFileDataSource._getInputStream reads it.
	 */
	private static final String TRX_SER_PREFIX = "TRX_SER_PREFIX";
	
	/**
	 * Reads all handler attributes once the class is loaded. It calls super first so that
	 * handler() configuration is available.
	 */
	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		isSrRenderActive = handler().getAttrValBool("isSrRenderActive", false);
		workkDir = handler().getAttrVal("workkDir", null);
		pgrNamePath = handler().getAttrVal("pgrNamePath", null);
		flushBuffer = handler().getAttrValBool("flushBuffer", false);
		flushBufferSize = handler().getAttrValInt("flushBufferSize", -1);
		
		
		defaultTx = handler().getAttrVal("defaultTx", null);
		// A whitespace-only value counts as unset, so the defaultTx != null checks in _checkTxFor
		// skip the fallback.
		if (defaultTx != null && defaultTx.trim().length() == 0)
			defaultTx = null;
		
		// falls qidoEndpoints nicht gefunden wird, wird auch kein Exception geworfen.
				
		// qidoEndpoints
		CodeObject query = handler().getCL("qidoEndpoints");
		// The QIDO list is optional. A missing entry leaves quidoMap empty rather than failing the
		// load.
		if (query != null) {
			List<WSE> list = new IteratorCOBImpl(WSE.class, query.getChilds()).getList();
			for (WSE wse : list) {
				// Inactive QIDO endpoints are skipped, so their repository UIDs resolve to nothing
				// at request time.
				if(!wse.active())
					continue;
				
				quidoMap.put(wse.getWseKey(), wse);
			}
		}
		
		// wadoEndpoints
		CodeObject wado = handler().getCL("wadoEndpoints");
		// The WADO list is read without a null check or an active() filter.
		List<WSE> list = new IteratorCOBImpl(WSE.class, wado.getChilds()).getList();
		for (WSE wse : list) {
			wadoMap.put(wse.getWseKey(), wse);
		}
			
		checkTransferSyntax = handler().getAttrValBool("checkTransferSyntax", false);
		
	}

	public XDSI2WadoStreamHandlerV2() {
		documentFactory = DocumentBuilderFactory.newInstance();
		documentFactory.setNamespaceAware(true);
	}
	
	/**
	 * Returns the first element of the "Value" array of one DICOM JSON attribute, keyed by its
	 * eight-hex-digit tag. Strings are returned as they are and numbers via getInt. It returns
	 * null when the attribute is missing or its array is empty. Any failure is rethrown with the
	 * tag in the message.
	 */
	private String _readTag(JSONObject dcmData, String tag, STL stl) throws Exception {
		try {
			String value = null;
			JSONObject sp = dcmData.getJSONObject(tag);
			if (sp == null) return null;

			JSONArray o   = sp.getJSONArray("Value");
			if (o != null && o.length() > 0) {
				Object tmp = o.get(0);
				
				if (tmp instanceof String)
					value = o.getString(0);
				else if (tmp instanceof Number)
					value = "" + o.getInt(0);
				else
					throw new JSONException("Error reading Tag [" + tag + "] -> JSONArray[0] unknown type [" + o.getClass().getSimpleName() + "]");
			}
			return value;
		} catch (Exception e) {
			throw new Exception("Error reading Tag [" + tag + "]:" + e.getMessage());
		}
	}
	
	/**
	 * Per-instance result stored in the request cache under its SOP instance UID. isLoaded and
	 * repoUID are set only after _checkStatus has accepted the instance, and the final statistics
	 * use only loaded entries.
	 */
	public class ReportInfo {
		public String sopInstUID = "";
		public String sopClassUID = "";
		public boolean isLoaded = false;
		public String repoUID = "";
		
		public ReportInfo(String sopInstUID, String sopClassUID) {
			this.sopInstUID = sopInstUID;
			this.sopClassUID = sopClassUID;
		}
	}
	
	/**
	 * Reads SOP Class UID (0008,0016) and SOP Instance UID (0008,0018). A missing tag leaves null
	 * in the result, and _checkStatus then rejects it.
	 */
	private ReportInfo _createInfo(JSONObject dcmData, STL stl) throws Exception {
		String sopClassUID = _readTag(dcmData, "00080016", stl);
		String sopInst     = _readTag(dcmData, "00080018", stl);
		
		try {
			stl.debug("sopInst [" + sopInst + "] sopClassUID [" + sopClassUID + "].");
			return new ReportInfo(sopInst, sopClassUID);
		} catch (Exception e) {
			stl.warn(e.getMessage());
			return new ReportInfo(sopInst, sopClassUID);
		}
	}
	
	/**
	 * Only the QIDO path is taken. The result reports whether the series query returned any
	 * instance.
	 */
	private boolean _queryInstancesBySeries(HashMap<String,Object> container, XdsTransactionInstance trans, WSE quidoWSE, DcmEndpointImpl cfindWSE, String studyUID, String serUID) throws Exception {
		boolean found = _queryInstancesBySeriesQuido(container, trans, quidoWSE,studyUID, serUID);
		return found;
	}
	    
	/**
	 * Series-level prefetch. It caches one ReportInfo per returned instance and then stores serUID
	 * under its own key, so _checkStatus will not query this series again. An empty result returns
	 * before that marker is set, so the next item of the series queries again. Because the cache
	 * holds both these String markers and ReportInfo values, later readers test the type.
	 */
	private boolean _queryInstancesBySeriesQuido(HashMap<String, Object> container, XdsTransactionInstance trans, WSE quidoWSE,String studyUID, String serUID) throws Exception {
        trans.stl().startPart("_queryInstancesBySeriesQuido", " study:" + studyUID + " ser:" + serUID);
		trans.stl().info("_queryInstancesBySeriesQuido study:" + studyUID + " ser:" + serUID);
		
		String aet = null;
		boolean found = false;
		
		try {
			JSONArray data = null;
			trans.stl().debug("QUIDO: studyUID:" + studyUID + ": ser:" + serUID + ":");
			QuidoQuery quido = new QuidoQuery(trans, quidoWSE, null);
			data = quido.queryInstanceBySeriesUID(studyUID, serUID, false, aet);

			if (data == null || data.length() == 0) return found; // nicht gefunden kein fehler
			for (int i = 0; i < data.length(); i++) {
				JSONObject dcmData = data.getJSONObject(i);
				ReportInfo info = _createInfo(dcmData, trans.stl());
				container.put(info.sopInstUID, info);
				found = true;
			}
			// The size covers every entry cached so far in the request, including other series and
			// markers.
			trans.stl().debug("Found " + container.size() + " Instances for study with UID [" + studyUID + "] , SeriesInstanceUID [" + serUID + "] ");
			container.put(serUID, serUID); // Series als abgefragt markieren
		} finally {
			// The log part is closed in finally, so it is also closed when the query throws.
			trans.stl().stopActPart();
		}
		return found;
	}

	/**
	 * Single-instance lookup. A missing result becomes an exception that names the QIDO URL.
	 */
	private ReportInfo _queryInstanceByInstanceUID(XdsTransactionInstance trans, WSE quidoWSE, DcmEndpointImpl cfindWSE, String studyUID, String serUID, String sopUID) throws Exception {
		ReportInfo info = null;
		String aet = null;
		info = _queryInstanceByInstanceUIDQuido(trans, quidoWSE,      studyUID, serUID, sopUID, aet);
	
		if (info == null) 
			throw new Exception("Quido returns no data for StudyInstanceUID [" + studyUID + "], SeriesInstanceUID [" + serUID + "] SopInstance [" + sopUID + "] url [" + quidoWSE.url() + "]");
		return info;
	}
	
	/**
	 * Queries one instance and uses only the first element of the answer. An empty answer throws,
	 * so the caller gets either a ReportInfo or an exception.
	 */
	private ReportInfo _queryInstanceByInstanceUIDQuido(XdsTransactionInstance trans, WSE wse, String studyUID, String serUID, String sopUID, String aet) throws Exception {
		trans.stl().startPart("_queryInstanceByInstanceUIDQuido", sopUID);
		try {
			JSONArray data = null;
			
			QuidoQuery quido = new QuidoQuery(trans, wse, null);
			data = quido.queryInstance(studyUID, serUID, sopUID, false, aet);
	
			if (data == null || data.length() == 0) {
				throw new Exception("QUIDO returns no data for SOPInstanceUID [" + sopUID + "] (" + wse + ")");
			}
			JSONObject dcmData = data.getJSONObject(0);
			
			try {
				// Logging the raw response must not break the retrieve, so its failure is only
				// printed.
				trans.stl().addContent(STLLevel.DEBUG, new STLContentJSON(dcmData, "QIDO-Response"));
			} catch (Exception e) {e.printStackTrace();}
	
			ReportInfo info = _createInfo(dcmData, trans.stl());
			return info;
		} finally {
			trans.stl().stopActPart();
		}
	}

	/**
	 * Validates one requested image and leaves its ReportInfo in the cache. Any exception goes up
	 * to _createResponse, which turns it into a RegistryError for that single item.
	 */
	private void _checkStatus(HashMap<String,Object> container, XdsTransactionInstance trans, WSE quidoWSEPwd, DcmEndpointImpl cfindWSEPwd, String styUID, String serUID, String sopUID,  List<String> newTransferSyntaxUIDList, String repoUID, int requestedImgCnt) throws Exception {
		trans.stl().debug("Start Query for SOPInstanceUID [" + sopUID + "] requestedImgCnt [" + requestedImgCnt + "]");
		// Prefetch runs only when the whole request asks for more than 5 images. For example, 6
		// images in 2 series cause at most 2 series queries. With 5 images, each one gets its own
		// instance query.
		if (requestedImgCnt > 5 && !container.containsKey(serUID))
			_queryInstancesBySeries(container, trans, quidoWSEPwd, cfindWSEPwd, styUID, serUID);
		
		ReportInfo info = null;
		// Duplicate document UIDs are rejected before this call, so a cache hit normally comes
		// from a series prefetch.
		if (container.containsKey(sopUID)) {
			info = (ReportInfo) container.get(sopUID);
			trans.stl().info(" found sopUID [" + sopUID + "] in Cache, no Query necessary.");
		} else {
			trans.stl().info("** sopUID [" + sopUID + "] NOT found in Cache, Query necessary.");
			info = _queryInstanceByInstanceUID(trans, quidoWSEPwd, cfindWSEPwd, styUID, serUID, sopUID);
			container.put(sopUID, info);
		}
		
		// The numbered messages tell apart a missing SOP class, a missing instance UID, and a UID
		// that differs from the request.
		if (info == null || info.sopClassUID == null || info.sopClassUID.length() == 0) 
			throw new Exception("1) Can't find Dicom Object with id [" + sopUID + "]");
		if (info.sopInstUID == null || info.sopInstUID.length() == 0) 
			throw new Exception("2) Can't find Dicom Object with id [" + sopUID + "]");
		
		trans.stl().info("sopClass [" + info.sopClassUID + "] sopInstUID [" + info.sopInstUID + "]");
		trans.stl().addIndexIDs(info.sopInstUID);
	
		// The instance returned must be exactly the one requested. Otherwise the item fails
		// instead of serving another image.
		if (sopUID.equals(info.sopInstUID) == false) 
			throw new Exception("3) SOPUID missmatch Query.[" + info.sopInstUID + "] != retrieve.[" + sopUID + "]");
		// Marking the entry loaded includes it in the sopClass and repository statistics at the
		// end of _createResponse.
		info.isLoaded = true;
		info.repoUID = repoUID;
	}

	/**
	 * Its message carries the [E102] prefix and becomes the codeContext of the RegistryError. In
	 * _createResponse it also makes the rest of the same series fail without further checks.
	 */
	private class TransferSyntaxMissMatch extends Exception {
		public TransferSyntaxMissMatch(String txt) {
			super("[E102]" + txt);
		}
	}
	
	/**
	 * Probes the stored transfer syntax of the first usable image in each series. It does nothing
	 * when checking is disabled or when rendered output was requested (jpgRows > 0). An accepted
	 * syntax passes. If defaultTx was requested instead, it stores an override for the series.
	 * Otherwise it throws.
	 */
	private void _checkTxFor(XdsTransactionInstance trans, String styUID, String serUID, String sopUID, WSE wadoWSE, List<String> newTransferSyntaxUIDList, int jpgRows, Vector<String> SeriesTrxV) throws Exception {
		if (!checkTransferSyntax)
			return;
		
		if (jpgRows > 0)
			return;

		// Series whose syntax has already been decided are listed here and skipped by the next
		// check.
		trans.stl().info("SeriesTrxV:" + SeriesTrxV);
		
		if (SeriesTrxV.contains(serUID)) {
			return;
		}
		
		String trx = _getTxFor(trans, styUID, serUID, sopUID, wadoWSE);
		trans.stl().info("Trx ["+trx+"] for sopUID ["+sopUID+"]");
		
		// A missing syntax leaves the series unmarked, so its next image is probed again.
		if (trx == null) return;
		
		// The series is marked before the outcome is known. After a mismatch, the remaining images
		// of the series are stopped by the transferSyntaxFailed flag in _createResponse.
		SeriesTrxV.addElement(serUID);
		
		if (newTransferSyntaxUIDList.contains(trx)) {
			trans.stl().info("Trx [" + trx + "] is part of the requested one.");
			return;
		}
		
		if (defaultTx != null && newTransferSyntaxUIDList.contains(defaultTx)) {
			trans.stl().info("Trx [" + trx + "] not allowed -> use default ["+ defaultTx +"]");
			// This override makes MyFileDataSource add transferSyntax=defaultTx to its WADO URL
			// for every image in the series.
			trans.data().storeCachedObject(TRX_SER_PREFIX + serUID, defaultTx); // nur hier eintragen
			return;
		}
		
		String tmp = trx;
		// Example: the server stores A, the request lists only B, and defaultTx is D. The error
		// then names "A,D".
		if (defaultTx != null && !defaultTx.equals(trx)) tmp += "," + defaultTx;
		
		trans.stl().error("Requested TransferSyntaxUIDList not acceptable. (Missing [" + tmp + "]).");
		throw new TransferSyntaxMissMatch("Requested TransferSyntaxUIDList not acceptable [" + tmp + "].");
	}

	/**
	 * Example: an entry equal to the prefix followed by ".512" first becomes ".512", then "512",
	 * and the method returns 512. An entry that is exactly the prefix becomes empty and is
	 * skipped. If no entry yields digits, the result is -1.
	 */
	private int _getJpgRows(List<String> newTransferSyntaxUIDL) {
		for (String transferSyntax : newTransferSyntaxUIDL) {
			if (transferSyntax.startsWith(elgaTransferSyntax)) {
				// Suffix nach der ELGA Transfer Syntax gibt die Bildgroesse an
				transferSyntax = transferSyntax.replaceAll(elgaTransferSyntax, "");
				transferSyntax = transferSyntax.replaceAll("\\.", "");
				if (!transferSyntax.isEmpty())	
					return Integer.parseInt(transferSyntax);
			}
		}
		return -1;
	}

	/**
	 * Sends a WADO GET for the object as application/dicom and reads only the DICOM file meta
	 * information through dcm4che. It returns its TransferSyntaxUID, or null if absent. The stream
	 * and the connection are released in finally once the header has been read.
	 */
	private String _getTxFor(XdsTransactionInstance trans, String styUID, String serUID, String sopUID, WSE wadoWSE) throws Exception {
		try {
			
			String reqContentType = "&contentType=application/dicom";
			String wadourl = wadoWSE.url() + "?requestType=WADO" + reqContentType + "&studyUID=" + styUID + "&seriesUID=" + serUID + "&objectUID=" + sopUID;

			SusiHttpClientStream httpClient = new SusiHttpClientStream(wadoWSE, trans.stl(), "XdsISourceRetrieve", null, false);
			trans.stl().info("retrieve:" + wadourl);
			HttpURLConnection httpConnection = httpClient.connect(new WSEWrapped(wadoWSE, wadourl), SusiHttpClientStream.HttpMethod.GET);

			InputStream dcmDataIn = null;
			try {
				dcmDataIn = httpClient.process(null);
    	
				DicomInputStream inputStream = new DicomInputStream(dcmDataIn);
				Attributes theFmi = inputStream.getFileMetaInformation();
				String trx = theFmi.getString(Tag.TransferSyntaxUID);
				return trx;
			} finally {
				try { 
					if (dcmDataIn != null) 		dcmDataIn.close();
					if (httpConnection != null) httpConnection.disconnect();
				} catch (Exception ex) {
					trans.stl().error("closing http connection error:" + ex.getMessage());
				}
			}
					
		} catch (Exception e) {
			// Failures are logged here and rethrown, so _checkTxFor fails the item.
			trans.stl().error(e);
			throw e;
		}
	}

	
	/**
	 * Tees every byte to the HTTP output and to an in-memory copy, so the written SOAP part can be
	 * logged. The inherited bulk write methods forward byte by byte to write(int). Attachment
	 * bodies are copied to the response stream directly, so their bytes never enter this buffer.
	 */
	private class MyOutputStream extends OutputStream {
		private OutputStream  httpOut;
		private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		public MyOutputStream(OutputStream httpOut) {
			this.httpOut = httpOut;
		}
		@Override public void write(int b) throws IOException {
			buffer.write(b);
			httpOut.write(b);
		}
		@Override public void close() throws IOException {
			// Closing this stream closes the HTTP output, not only the copy.
			httpOut.close();
		}
		@Override public void flush() throws IOException {
			httpOut.flush();
		}

		public byte[] getBuffer() {
			return buffer.toByteArray();
		}
	}

	// erstellt eine SOAP-Antwort mit Status Failure und dem Fehler als RegistryError
	private SOAPMessage _createError(XdsTransactionInstance trans, Exception e) throws IOException, SException {
		// The transaction's location becomes the location attribute of the single RegistryError.
		Document failure = createRetrieveImagingDocumentSetError(e, "RetrieveImagingDocumentSetError", "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error", trans.location());
		
		return trans.data().createSoapRsp(failure.getDocumentElement(), trans.stl());
	}
	
	/**
	 * Counts every requested item across all studies and series, duplicates included. _checkStatus
	 * compares this count with its prefetch threshold.
	 */
	private int _getImageCount(XdsTransactionInstance trans) throws SException {
		int cnt = 0;
		XdsRetrieveRqParser parser = trans.retrieveRequestParser();
		for (XdsIStudyItem study : parser.studies()) {
			for (XdsISeriesItem series : study.series()) {
				for (XdsRetrieveItem item : series.items()) {
					cnt++;
				}
			}
		}
		return cnt;
	}
	
	/**
	 * Builds the SOAP part and fills the caller's attachment list, one entry per item that passes
	 * every check. Items that fail add a RegistryError instead. It also records request statistics
	 * in the transaction cache before creating the SOAP message.
	 */
	private SOAPMessage _createResponse(XdsTransactionInstance trans, List<SoapAttachment> listAttachs) throws DOMException, ParserConfigurationException, SException, SOAPException {
		double startT = System.currentTimeMillis();
		XdsRetrieveRqParser parser = trans.retrieveRequestParser();
		
		Document retrieveDocumentSetResponse = documentFactory.newDocumentBuilder().getDOMImplementation().createDocument("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetResponse", null);
		Element registryResponse = retrieveDocumentSetResponse.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryResponse");
		// This first status is provisional. The block after the loop sets the final one.
		registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
		retrieveDocumentSetResponse.getDocumentElement().appendChild(registryResponse);
		
		// The error list is created up front so that per-item failures can be appended. It is
		// removed again if it stays empty and attachments exist.
		Element RegistryErrorList = createRegistryErrorList(retrieveDocumentSetResponse);
		registryResponse.appendChild(RegistryErrorList);
		
		List<XdsIStudyItem> studies = parser.studies();
		// Computed once for the whole request, so every image is either rendered at this size or
		// returned as DICOM.
		int jpgRows = _getJpgRows(parser.transferSyntaxUIDList());
		
		int requestedImgCnt = _getImageCount(trans);
		
		// Document UIDs already seen anywhere in the request. A repeat gets a
		// MultipleDocumentUniqueIDsInDocumentRequest error while the first occurrence is still
		// served.
		Vector<String> uniqueItemIDV = new Vector<String>();		
		// Series whose transfer syntax _checkTxFor has already decided, shared across the whole
		// request.
		Vector<String> SeriesTrxV    = new Vector<String>();
		
		int requestedPicCnt = 0;
		// Request-local QIDO cache: SOP UID to ReportInfo, plus series UID to itself as a marker
		// that the series was queried.
		HashMap<String,Object> containerSopInst = new HashMap<String,Object>();
		for (XdsIStudyItem study : studies) {
			trans.stl().addIndexIDs(study.studyInstanceUID());
			
			for (XdsISeriesItem series : study.series()) {
				
				// Reset for each series. Once set, the remaining items of this series are rejected
				// without querying.
				boolean transferSyntaxFailed = false;
				for (XdsRetrieveItem item : series.items()) {
					
					try {
						if (uniqueItemIDV.contains(item.docUid()))
							throw new SException(SExceptionInfoXDS.MultipleDocumentUniqueIDsInDocumentRequest, "Duplicate Image [" + item.docUid() + "] requested.");
						uniqueItemIDV.addElement(item.docUid());
						
						if (transferSyntaxFailed)
							throw new TransferSyntaxMissMatch("Requested TransferSyntaxUIDList not acceptable.");
						// Duplicates and items cut off by a failed series are not counted. The
						// item that caused the mismatch has already been counted.
						requestedPicCnt++;
						// Location überprüfen -> Entry aus der rep config
						String repoUID = item.repoUid();
						
						
						trans.stl().debug("Try to resolve repUID [" + repoUID + "] to Wado and Query- URL");
						WSE repOID2QidoURLWSE = quidoMap.get(repoUID);
						// Both a QIDO and a WADO endpoint must be configured for the repository
						// UID. Otherwise only this item fails, with a config error.
						if (repOID2QidoURLWSE == null)
							throw new SException(SExceptionInfoSoap.UnableToAccessConfigEntry, "resolve repositoryUID [" + repoUID + "] to QIDOURL failed.", this.handler().buildCfgHierarchyInfo());
						
						WSE repOID2WadoURLWSE = wadoMap.get(repoUID);
						if (repOID2WadoURLWSE == null)
							throw new SException(SExceptionInfoSoap.UnableToAccessConfigEntry, "resolve repositoryUID [" + repoUID + "] to WadoRS-Retrieve-URL failed.", this.handler().buildCfgHierarchyInfo());
				
						if (repOID2QidoURLWSE != null)
							trans.stl().debug("used Quido URL for repoUID ["+ repoUID +"] ->  ["+repOID2QidoURLWSE.url()+"] ");
						
						trans.stl().debug("used WadoURL for repoUID ["+ repoUID +"] -> [" + repOID2WadoURLWSE.url() + "]");
						
						// The existence check runs before the transfer-syntax probe, so the probe
						// only fetches an instance that QIDO has confirmed.
						_checkStatus(containerSopInst, trans, repOID2QidoURLWSE,  null, study.studyInstanceUID(), series.seriesInstanceUID(), item.docUid(), parser.transferSyntaxUIDList(), repoUID, requestedImgCnt);
						_checkTxFor(trans, study.studyInstanceUID(), series.seriesInstanceUID(), item.docUid(), repOID2WadoURLWSE, parser.transferSyntaxUIDList(), jpgRows, SeriesTrxV);
						// _checkStatus has just stored this entry, so the lookup finds it.
						ReportInfo info = (ReportInfo) containerSopInst.get(item.docUid());
						
						// create datasource add datasource to SoapMessage

						trans.data().storeCachedObject("DOC_retrieve_location_host", repOID2WadoURLWSE.URL().getHost());
						
						// No network traffic yet. The constructor only fixes the content type and
						// size, and the WADO request happens when retrieve reads the stream.
						MyFileDataSource ds = new MyFileDataSource(study.studyInstanceUID(), series.seriesInstanceUID(), item.docUid(), repOID2WadoURLWSE, parser.transferSyntaxUIDList(), jpgRows, info.sopClassUID, trans);
						DataHandler datahandl = new DataHandler(ds);
						// The content ID is the document UID, which matches the cid: reference
						// written into xop:Include below.
						SoapAttachment myAttachment = new SoapAttachment(datahandl, datahandl.getContentType(), item.docUid(), "urn:ihe:iti:xds-b:2007", "Document", false, "DocumentResponse");
						listAttachs.add(myAttachment);
						Element documentResponse = retrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "DocumentResponse");
						Element homeCommunityId    = retrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "HomeCommunityId");
						Element repositoryUniqueId = retrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "RepositoryUniqueId");
						Element documentUniqueId   = retrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "DocumentUniqueId");
						Element mimeType           = retrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "mimeType");
						Element docattach  = retrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "Document");
						Element docinclude = retrieveDocumentSetResponse.createElementNS("http://www.w3.org/2004/08/xop/include", "xop:Include");
						docinclude.setAttribute("href", "cid:" + item.docUid());
				
						documentResponse.appendChild(homeCommunityId);
						documentResponse.appendChild(repositoryUniqueId);
						documentResponse.appendChild(documentUniqueId);
						documentResponse.appendChild(mimeType);
						homeCommunityId.setTextContent(item.hcID());
						repositoryUniqueId.setTextContent(item.repoUid());
						documentUniqueId.setTextContent(item.docUid());
						// The mimeType element reports the data source's type, for example
						// image/jpeg for rendered output.
						mimeType.setTextContent(ds.getContentType());
						
						documentResponse.appendChild(docattach);
						docattach.appendChild(docinclude);
						retrieveDocumentSetResponse.getDocumentElement().appendChild(documentResponse);
					} catch (Exception e) {
						if(e instanceof TransferSyntaxMissMatch)
							transferSyntaxFailed = true;
						e.printStackTrace();
						trans.stl().error("retrieve failed!", e);
						RegistryErrorList.appendChild(createRegistryError(e, "RetrieveImagingDocumentSetError", "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error", item.docUid(), retrieveDocumentSetResponse));
					}
				}
			}
		}
		// At least one attachment plus errors gives PartialSuccess. Attachments without errors
		// give Success and the empty list is removed. No attachments gives Failure, with every
		// error kept. For example, 3 images with 1 failure give PartialSuccess.
		if (listAttachs != null && !listAttachs.isEmpty()) {
			if (RegistryErrorList.hasChildNodes()) {
				registryResponse.setAttribute("status", "urn:ihe:iti:2007:ResponseStatusType:PartialSuccess");
			} else {
				registryResponse.removeChild(RegistryErrorList);
				registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
			}
		} else {
			registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");
		}
		
		
		List<String> sopClassL = new ArrayList<String>();
		List<String> repUIDL   = new ArrayList<String>();
		
			// Series markers are skipped, and so are prefetched instances that were never
			// requested. isLoaded is set before _checkTxFor runs, so an item rejected by that
			// check is still counted.
			for (Map.Entry<String, Object> entry : containerSopInst.entrySet()) {
				if (!(entry.getValue() instanceof ReportInfo)) continue;
				ReportInfo info = (ReportInfo) entry.getValue();
				if (!info.isLoaded) continue;
				
				if (!sopClassL.contains(info.sopClassUID)) sopClassL.add(info.sopClassUID);
				if (!repUIDL.contains(info.repoUID)) repUIDL.add(info.repoUID);
			}
		
		double stopT = System.currentTimeMillis();
		try {
           // Turns a list's toString form into a plain comma list, e.g. "[a, b]" becomes "a, b".
           String sopClassLS = sopClassL.toString().replace("[", "");
            sopClassLS= sopClassLS.replace("]", "");
            String repUIDS = repUIDL.toString().replace("[", "");
            repUIDS = repUIDS.replace("]", "");
            String reqTrx  =SUtil.list2Str(parser.transferSyntaxUIDList());
			trans.stl().debug("DOC_header_creation_time:"+(stopT - startT));
			trans.stl().debug("DOC_retrieve_sopClasses:"+sopClassLS);
			trans.stl().debug("DOC_retrieveLocationUId:"+repUIDS);
			trans.stl().debug("DOC_retrieveLocationUId_count:"+repUIDL.size());
			trans.stl().debug("DOC_reqTrx:"+reqTrx);
			trans.stl().debug("DOC_requested_image_count"+requestedPicCnt);
			// Counted images minus produced attachments. For example, 4 counted and 3 attached
			// give 1.
			trans.stl().debug("DOC_failed_retrieve_image_count:"+(requestedPicCnt-listAttachs.size()));
			
			
			trans.data().storeCachedObject("DOC_requested_image_count", ""+requestedPicCnt);
			trans.data().storeCachedObject("DOC_failed_retrieve_image_count", ""+(requestedPicCnt-listAttachs.size()));
			trans.data().storeCachedObject("DOC_header_creation_time:", ""+(stopT-startT));
			
			trans.data().storeCachedObject("DOC_retrieve_sopClasses", sopClassLS);
			trans.data().storeCachedObject("DOC_retrieveLocationUId_count", ""+repUIDL.size());
			trans.data().storeCachedObject("DOC_retrieveLocationUId", repUIDS);
			trans.data().storeCachedObject("DOC_reqTrx", reqTrx);
	    } catch (Exception e) {
	    	trans.stl().warn(e.getMessage());
	    }
		
		SOAPMessage soaprsp = trans.data().createSoapRsp(retrieveDocumentSetResponse.getDocumentElement(), trans.stl(), null);
		
		return soaprsp;
	}

	@Override
	public HandlerTerminationCondition retrieve(XdsTransactionInstance trans) throws SException {
		trans.stl().debug(handler().buildCfgHierarchyInfo() + " now start to retrieve DICOM images using WADO (Stream/Content-ID)");
		
		// Applied before any bytes are written to the response.
		if (this.flushBufferSize > 0 ) {
			try {
				trans.stl().info("old BufferSize = " + trans.data().httpRsp().getBufferSize());
				trans.data().httpRsp().setBufferSize(flushBufferSize);
				trans.stl().info("new BufferSize = " + trans.data().httpRsp().getBufferSize());
			} catch (Exception e) {
				trans.stl().warn("flushBuffer/flush exception:" + e.getMessage());
				trans.stl().log(STLLevel.WARN, new STLException(e));
			}
		}
		
		OutputStream   httpOut = null;
		
		// Step 1 - OutputStream erhalten
		// Step 2 - SoapRequests initialisieren und
		// Step 3 - Soap Envelope als Antwort schreiben
		// Step 4 - die Antwortdaten schreiben
		try {
			XdsRetrieveRqParser parser = trans.retrieveRequestParser();
			// Only the imaging retrieve request is served. Other request types fail at once with a
			// SOAP-action error.
			if (!parser.type().equals(XdsRetrieveRqParser.XdsRetrievType.RetrieveImagingDocumentSetRequest))
				throw new SException(SExceptionInfoSoap.SoapActionNotSupported, "only support RetrieveImagingDocumentSetRequest - received:" + trans.data().soapActionRqStr(), handler().buildCfgHierarchyInfo());
			
			Object val = trans.data().getCachedObject("Rad69ToWadoRequest");
			// When Rad69ToWadoRequest is set to anything other than "1", this handler steps aside
			// and passes on with CONTINUE. When it is absent, the request is handled.
			if (val != null && "1".equals(val) == false) {
				trans.data().storeCachedObject("DOC_rad69ToWadoRequest", "0");
				trans.stl().info("Handler will nit prosess this request, Rad69ToWadoRequest ["+val+"].");
				return HandlerTerminationCondition.CONTINUE;
			}
			trans.data().storeCachedObject("DOC_rad69ToWadoRequest", "1");
			httpOut = trans.data().httpRsp().getOutputStream();
		} catch (SException e) {
			throw e;
		} catch (Exception e) {
			throw new SException(SExceptionInfoSoap.SoapProcessingFailed, e.getMessage(), handler().buildCfgHierarchyInfo());
		}

		// Every later write goes through this wrapper, so the SOAP part can be logged afterwards.
		MyOutputStream bout = new MyOutputStream(httpOut);
		// The same boundary must appear in the Content-Type header and in every part separator
		// written below.
		String soapBoundary = "----=_Part_0_1232373427.1713424679673";
		
		try {
			trans.data().httpRsp().setStatus(200);
			// The start parameter names the Content-Id given to the root part below.
			String contenType = "multipart/related;boundary=\"" + soapBoundary + "\";type=\"application/xop+xml\";start-info=\"application/soap+xml\"; start=\"<7449978c-9202-4335-a259-2777ce1850b4>\"; action=\"urn:ihe:iti:2007:RetrieveDocumentSetResponse\"";
			trans.data().httpRsp().addHeader("Content-Type", contenType);
			// The SOAP envelope is written to the stream below rather than held as the
			// transaction's response message.
			trans.data().soapRspMessage(null);
			trans.data().setEmptySoapResponse(true);
		
    	
    		// The root part carries the SOAP envelope as XOP XML. The blank line at the end of
    		// this header block separates the headers from the envelope.
    		String mess = "--" +soapBoundary+"\r\nContent-Type: application/xop+xml;charset=utf-8;type=\"application/soap+xml\"";
    		mess += "\r\nContent-Id: <7449978c-9202-4335-a259-2777ce1850b4>\r\nContent-Transfer-Encoding: binary\r\n\r\n";
    		bout.write(mess.getBytes("UTF-8"));
    		
		} catch (Exception e) {
				if (bout != null) { try { bout.close(); } catch (Exception e2) {trans.stl().error(e2);} }
			throw new SException(SExceptionInfoSoap.SoapProcessingFailed, e.getMessage(), handler().buildCfgHierarchyInfo());
		}
		trans.stl().info("First Bytes of the answer written.");
		
		// The status, headers and first bytes are pushed out before the slower response building
		// starts.
		_flushBuffer(trans);
	
		// HeaderTeil erstellen und sichern
		long startt = System.currentTimeMillis();
		trans.stl().startPart("createResponse", "createResponse");
		List<SoapAttachment> listAttachs = new ArrayList<SoapAttachment>();
		
		try {
			// Serialized without an XML declaration, indentation or line wrapping, directly after
			// the root part headers.
			SOAPMessage soaprsp = _createResponse(trans,listAttachs);
			
			Document rootDoc = soaprsp.getSOAPBody().getOwnerDocument();
			XmlSerializer ser = new XmlSerializer("UTF-8");
			OutputFormat format = ser.getDefaultOutputFormat();
			format.setLineWidth(0);
			format.setOmitXMLDeclaration(true);
			format.setIndenting(false);
			ser.serialize(rootDoc, bout, format);
		} catch (Exception e) {
			trans.stl().stopActPart();
			try {
				SOAPMessage soaprsp = _createError(trans, e);
				Document rootDoc = soaprsp.getSOAPBody().getOwnerDocument();
				XmlSerializer ser = new XmlSerializer("UTF-8");
				OutputFormat format = ser.getDefaultOutputFormat();
				format.setLineWidth(0);
				format.setOmitXMLDeclaration(true);
				format.setIndenting(false);
				ser.serialize(rootDoc, bout, format);
				bout.write(("\r\n--" + soapBoundary + "--\r\n").getBytes("UTF-8"));
				if (httpOut != null)  { try { httpOut.close();  } catch (Exception e3) {trans.stl().error(e3);} }
				return HandlerTerminationCondition.CONTINUE;
			} catch (Exception e2) {
				try {
					byte[] messd = bout.getBuffer();
					trans.stl().addContent(STLLevel.INFO, new STLContentString(new String(messd, "UTF-8"), "SOAPResponse"));
				} catch (Exception ex) {
					trans.stl().warn(ex);
				}
				
				if (bout != null)  { try { bout.close();  } catch (Exception e3) {trans.stl().error(e3);} }
				throw new SException(SExceptionInfoSoap.SoapProcessingFailed, e.getMessage(), handler().buildCfgHierarchyInfo());
			}
    	}
		// The error path at the start of the catch block stops this part itself, so it is stopped
		// here only after success.
		trans.stl().stopActPart();
		long stopt = System.currentTimeMillis();
		trans.stl().info("create and writteing mainPart in " + (stopt - startt));
		// STL -> INFO (für Fehlersuche)
		try {
			
			// At this point the buffer holds only the root part headers and the SOAP envelope.
			byte[] messd = bout.getBuffer();
			trans.stl().addContent(STLLevel.INFO, new STLContentString(new String(messd, "UTF-8"), "SOAPResponse"));
		} catch (Exception e) {
			trans.stl().warn("Can't write stl rsp message:" + e.getMessage());
		}
		
		_flushBuffer(trans);
	
		// Image-Daten schreiben
		startt = System.currentTimeMillis();
		trans.stl().info("start reading  Images.");
		// 16384-byte copy buffer for each attachment.
		int StreamUtilsCopyBufferSize = 4 * 4096; 
		
		// Each attachment's part headers go through bout. The body is copied straight to the
		// response stream, and getInputStream starts that image's WADO request at this point. A
		// failed fetch yields a one-byte body from MyFileDataSource rather than an exception.
		for (SoapAttachment soapAttachment : listAttachs) {
			InputStream in = null;
			try {
				bout.write(("\r\n--" + soapBoundary + "\r\n").getBytes("UTF-8"));
	  			bout.write(("Content-Type: " + soapAttachment.getMimeType() + "\r\n").getBytes("UTF-8"));
	  			bout.write(("Content-ID: " + soapAttachment.getContentID() + "\r\n").getBytes("UTF-8"));
	  			bout.write("Content-Transfer-Encoding: binary\r\n\r\n".getBytes("UTF-8"));
				in = soapAttachment.getAttachment().getInputStream();
				StreamUtils.copy(in, trans.data().httpRsp().getOutputStream(), new byte[StreamUtilsCopyBufferSize]);
    					
			} catch (Exception e) {
				// Earlier parts have already been sent, so no SOAP fault can replace them. The
				// streams are closed and the exception ends the response as it is.
				try { if (in != null) in.close(); } catch (IOException ex) {trans.stl().error(ex);}
				if (bout != null) { try { bout.close();  } catch (Exception ex) {trans.stl().error(ex);} }
				// Bilder werden schon teilweise geschrieben
				throw new SException(SExceptionInfoSoap.SoapProcessingFailed, e.getMessage(), handler().buildCfgHierarchyInfo());
			} finally {
				try { if (in != null) in.close(); } catch (IOException ex) {trans.stl().error(ex);}
			}
		}
		stopt = System.currentTimeMillis();
		
		trans.stl().info("[" + listAttachs.size() + "] images written in " + (stopt - startt));
		
		//  Ende Boundary schreiben
		trans.stl().info("write end boundary.");
		
		try {
			// The closing delimiter ends with "--", which marks the last part of the multipart
			// body.
			bout.write(("\r\n--" + soapBoundary + "--").getBytes("UTF-8"));
		} catch (Exception e) { 
			throw new SException(SExceptionInfoSoap.SoapProcessingFailed, e.getMessage(), handler().buildCfgHierarchyInfo());
    	} finally {
    		trans.stl().info("close HTTPStream.");
    		// The HTTP output is closed even when writing the end boundary fails.
    		if (httpOut != null)  { try { httpOut.close();  } catch (Exception e) {trans.stl().error(e);} }
		}
		trans.stl().info("End of handler XDSI2WadoStreamHandlerV2");
		return HandlerTerminationCondition.CONTINUE;
	}

	/**
	 * Runs only when the flushBuffer config is on. It flushes the response buffer and then its
	 * stream. Any error is only logged, so flushing can never fail the retrieve.
	 */
	private void _flushBuffer(XdsTransactionInstance trans) {
		try {
			if (this.flushBuffer) {
				if (trans.data().httpRsp() != null && trans.data().httpRsp().getOutputStream() != null) {
					try {
						trans.data().httpRsp().flushBuffer();
						trans.data().httpRsp().getOutputStream().flush();
						
						trans.stl().debug("flush and flushBuffer. ");
					} catch (Exception e) {
						trans.stl().warn("flushBuffer/flush exception:" + e.getMessage());
						trans.stl().log(STLLevel.WARN, new STLException(e));
					}
				} else trans.stl().warn("No flush trans.data().httpRsp() is null [" + (trans.data().httpRsp() == null) + "]");
			} 
		} catch (Exception e) {
			trans.stl().warn("flush error: " + e.getMessage());
		}
	}

	/**
	 * Builds a stand-alone response with Failure status and a single RegistryError. Any failure
	 * comes back as an IOException that carries only the original message.
	 */
	public Document createRetrieveImagingDocumentSetError(Exception exception, String code, String severity, String location) throws IOException {
		try {
			Document RetrieveDocumentSetResponse = documentFactory.newDocumentBuilder().getDOMImplementation().createDocument("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetResponse", null);
			Element root = RetrieveDocumentSetResponse.getDocumentElement();
			Element RegistryResponse = RetrieveDocumentSetResponse.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryResponse");
			RegistryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");
			root.appendChild(RegistryResponse);
			Element RegistryErrorList = createRegistryErrorList(RetrieveDocumentSetResponse);
			RegistryErrorList.appendChild(createRegistryError(exception, code, severity, location, RetrieveDocumentSetResponse));
			RegistryResponse.appendChild(RegistryErrorList);
			return RetrieveDocumentSetResponse;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * The list is created but not attached. Each caller appends it where it belongs.
	 */
	private Element createRegistryErrorList(Document response) {
		Element RegistryErrorList = response.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0","rs:RegistryErrorList");
		return RegistryErrorList;
	}
	
	/**
	 * An SException replaces the given code with its own code. A TransferSyntaxMissMatch keeps the
	 * code but uses its "[E102]..." message as codeContext. Any other exception keeps both the
	 * code and "Retrieve failed."
	 */
	private Element createRegistryError(Exception exception, String code, String severity, String location, Document response) {
		String context = "Retrieve failed.";
		if(exception instanceof SException) {
			SException ex = (SException) exception;
			code = ex.getIntInfo().getCode();
		} else if(exception instanceof TransferSyntaxMissMatch) {
			TransferSyntaxMissMatch ex = (TransferSyntaxMissMatch) exception;
			context = ex.getMessage();
		}

		Element RegistryError = response.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryError");
		RegistryError.setAttribute("codeContext", context);
		RegistryError.setAttribute("errorCode", code);
		RegistryError.setAttribute("severity", severity);
		RegistryError.setAttribute("location", location);
		return RegistryError;
	}
	
	/**
	 * Lazy source for one image. The constructor decides content type and size, and the WADO
	 * request is made only when getInputStream is called. getName and getOutputStream return null.
	 */
	public class MyFileDataSource implements DataSource {
		private String contentType = "application/dicom";
		private XdsTransactionInstance trans;
		private WSE wadoWSE;
		private String styUID;
		private String serUID;
		private String sopUID;
		private String sopClass;
		private String rows    = null;
		private String columns = null;
	private List<String> newTransferSyntaxUIDL = null; 
	
        public String getSopUID(){
         return sopUID;
        }
		public MyFileDataSource(String styUID, String serUID, String sopUID, WSE wadoWSE, List<String> newTransferSyntaxUIDL, int jpgRows, String sopClass, XdsTransactionInstance trans) {
			super();
			this.styUID = styUID;
			this.serUID = serUID;
			this.sopUID = sopUID;
			this.sopClass = sopClass;
			this.trans = trans;
			this.wadoWSE = wadoWSE;
	        this.newTransferSyntaxUIDL = newTransferSyntaxUIDL;
	        
	        _setContentType("application/dicom");
	        // Example: jpgRows 512 sets rows and columns to "512". The type becomes text/html for
	        // a renderable SR and image/jpeg otherwise. Without a size it stays application/dicom.
	        if (jpgRows > 0) {
	        	columns = rows = "" + jpgRows;
	        	if (_isSRRenderedActive(sopClass, trans)) {
	        		_setContentType("text/html");
	        	}
	        	else
	        		_setContentType("image/jpeg");
	        }
		}
		
		private void _setContentType(String ct) {
			this.contentType = ct;
		}
		
		@Override public String getContentType() {
			return contentType;
		}

		/**
		 * A failed fetch is logged and replaced by a one-byte stream, so retrieve still writes a
		 * part for this image instead of aborting the response.
		 */
		@Override public InputStream getInputStream() throws IOException {
			try {
				return _getInputStream();
			} catch (Exception e) {
				trans.stl().error("1) Retrieve error [" + e.getMessage() + "] for sopUID [" + sopUID + "] serUID [" + serUID + "] styUID [" + styUID + "].");
				return new ByteArrayInputStream(new byte[1]);
			}
		}
		
		/**
		 * Builds one of three WADO URLs. Rendered images ask for size with no contentType.
		 * Renderable SRs ask for DICOM in Explicit VR Little Endian with the size removed. Plain
		 * DICOM requests may add the series override stored by _checkTxFor.
		 */
		public InputStream _getInputStream() throws Exception {
			try {
				String requestedTrx = "";
				String reqContentType = "&contentType=application/dicom";
	
				// Captured before the SR branch clears rows, so the later rendering decision still
				// sees the original request.
				boolean rendered = rows != null;
	
				trans.stl().debug("rendered [" + rendered + "] isSRRenderedSR [" + _isSRRenderedActive(sopClass, trans) + "]");
				
				if (rows != null) {
					if (!_isSRRenderedActive(sopClass, trans)) {
						requestedTrx = "";
						reqContentType = "";
					} 
					else {
						// es muss "nacktes" SR gelesen werden, ohne objekte
						trans.stl().info("It's an SR use trx = [" + UID.ExplicitVRLittleEndian +"]");
						reqContentType = "&contentType=application/dicom";
						requestedTrx = "&transferSyntax=" + UID.ExplicitVRLittleEndian;
						columns = null;
						rows    = null;
					}
				} else {
					reqContentType = "&contentType=application/dicom";
					columns = null;
					rows    = null;
					// Present only when _checkTxFor fell back to defaultTx for this series.
					// Otherwise the server's own syntax is kept.
					Object o = trans.data().getCachedObject(XDSI2WadoStreamHandlerV2.TRX_SER_PREFIX + serUID);
					trans.stl().debug("found specific TRX [" + o + "] -> for " + XDSI2WadoStreamHandlerV2.TRX_SER_PREFIX + serUID);
					if (o == null) {
						requestedTrx = "";
					} else {
						requestedTrx = "&transferSyntax=" + (String) o;
					}
				}
				// Example for a rendered image:
				// url?requestType=WADO&studyUID=..&seriesUID=..&objectUID=..&rows=512&columns=512,
				// with no contentType parameter.
				String wadourl = wadoWSE.url() + "?requestType=WADO" + reqContentType + "&studyUID=" + styUID + "&seriesUID=" + serUID + "&objectUID=" + sopUID + requestedTrx + (rows != null ? "&rows=" + rows : "") + (columns != null ? "&columns=" + columns : "");
				SusiHttpClientStream httpClient = new SusiHttpClientStream(wadoWSE, trans.stl(), "XdsISourceRetrieve", null, false);
				trans.stl().info("retrieve:" + wadourl);
				HttpURLConnection httpConnection = httpClient.connect(new WSEWrapped(wadoWSE, wadourl), SusiHttpClientStream.HttpMethod.GET);
				InputStream dcmDataIn = null;
				
				try {
					dcmDataIn = httpClient.process(null);
				} catch (Exception e) {
					// If opening the response fails, the connection is released before the error
					// is rethrown.
					if (dcmDataIn != null) dcmDataIn.close();
					try { if (httpConnection != null) httpConnection.disconnect(); } catch (Exception ex) {
	    				trans.stl().error("closing http connection error:" + ex.getMessage());
	    			}
					throw e;
				}
				MyInputStream myin = null;
				
				// A renderable SR is read fully into memory, rendered to HTML, and returned from a
				// byte array. The HTTP stream and connection are released at once. Any other
				// response is handed back as the live HTTP stream, which retrieve closes after
				// copying.
				if (rendered && _isSRRenderedActive(sopClass, trans)) {
					try {
						ByteArrayOutputStream srout = new ByteArrayOutputStream();
						StreamUtils.copy(dcmDataIn, srout, new byte[4 * 4096]);
						SrRenderer sr = new SrRenderer(workkDir, pgrNamePath);
						byte[] srhtml = sr.render(srout.toByteArray(), trans.stl());
	
						myin = new MyInputStream(new ByteArrayInputStream(srhtml), trans.stl());
					} finally {
						try {
							if (dcmDataIn != null) dcmDataIn.close();
							if (httpConnection != null) httpConnection.disconnect();
						} catch (Exception ex) {
							trans.stl().error("closing http connection error:" + ex.getMessage());
						}
					}
				} else {
					myin = new MyInputStream(dcmDataIn, trans.stl());
				}
				return myin;
				
			} catch (Exception e) {
				trans.stl().error(e);
				throw e;
			}
		}
		
		/**
		 * All three SR settings must be present and the SOP class must be one SrRenderer supports.
		 * A missing setting is logged on each call and turns rendering off.
		 */
		private boolean _isSRRenderedActive(String sopClass, XdsTransactionInstance trans) {
			trans.stl().debug("_isSRRenderedActive [" + isSrRenderActive + "]");
			// ist Schaltfläche für die Renderigen des SR aktiv?
			if (!isSrRenderActive) 
				return false;
			if (workkDir == null) {
				trans.stl().error("No cfg value 'workkDir' set.");
				return false;
			}
			if (pgrNamePath == null) {
				trans.stl().error("No cfg value 'pgrNamePath' set.");
				return false;
			}
			// ist es ein suportiertes SR?
			return SrRenderer.isSuportedSr(sopClass);
		}

		@Override public String getName() {
			return null;
		}

		@Override public OutputStream getOutputStream() throws IOException {
			return null;
		}
	}
	
	/**
	 * Passes reads straight through to the wrapped stream. Closing it logs the hash code of the
	 * HTTP stream it closes. The inherited bulk read methods fall back to read() byte by byte.
	 */
	public class MyInputStream extends InputStream {
		private InputStream orig;
		private STL stl;
		
		public MyInputStream(InputStream in, STL stl) {
			this.orig = in;
			this.stl  = stl;
		}
		
		@Override public int read() throws IOException {
			return orig.read();
		}
		
		@Override public void close() throws IOException {
			orig.close();
			stl.debug("close HTTP-Inputstream [" + orig.hashCode() + "]");
		}
	}

}
