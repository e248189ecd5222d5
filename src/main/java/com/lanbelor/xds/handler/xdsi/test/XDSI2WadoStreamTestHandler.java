/*
 * Answers an imaging document set retrieve request by attaching each requested DICOM object,
 * streamed from a WADO endpoint, to a SOAP response. classLoaded builds maps from repository UID
 * to QIDO and WADO endpoints. retrieve walks studies, series and items and resolves both endpoints
 * per item. It confirms each instance via QIDO, with results cached in one map shared across the
 * request, and checks the stored transfer syntax once per series before adding a MyFileDataSource
 * attachment and a DocumentResponse element. A per-series transfer syntax override travels from
 * _checkTxFor to the data source through the transaction's cached objects under TRX_SER_PREFIX
 * plus the series UID.
 */
package com.lanbelor.xds.handler.xdsi.test;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSoap;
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
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XDSI2WadoStreamTestHandler extends XdsRetrieveHandler
{
	/**
	 * Namespace-aware factory, created in the constructor, used for every response document this
	 * handler builds.
	 */
	private DocumentBuilderFactory documentFactory = null;
	
	/**
	 * Repository UID to QIDO endpoint; only entries that report active() are added, and for a
	 * duplicate key the later entry replaces the earlier one.
	 */
	private HashMap<String,WSE>    quidoMap       = new HashMap<String,WSE>();
	/**
	 * Repository UID to WADO endpoint; every configured entry is added regardless of its active
	 * flag, later duplicates replacing earlier ones.
	 */
	private HashMap<String,WSE>    wadoMap        = new HashMap<String,WSE>();
	/**
	 * Prefix matched against each requested transfer syntax UID in MyFileDataSource; a match
	 * switches the attachment to image/gif, and any digits after it give the image size.
	 */
	private String 				   elgaTransferSyntax = "1.2.40.0.34.11.4000.9";
	/**
	 * When true and no per-series override is cached, the streaming WADO URL carries no
	 * transferSyntax parameter at all.
	 */
	private boolean                removeTrx       = true; 
	private String                 defaultTx       = null;
	/**
	 * Cache key prefix; the full key is this prefix followed by the series UID, written by
	 * _checkTxFor and read by MyFileDataSource._getInputStream.
	 */
	private static final String    TRX_SER_PREFIX  = "TRX_SER_PREFIX";

	@Override
	public void classLoaded() throws CodeSystemException
	{
		super.classLoaded();
		
		// Defaults to true when the attribute is not configured.
		removeTrx = handler().getAttrValBool("removeTrx",true);
		// transfer syntax used when the stored one is not among the requested ones
		defaultTx = handler().getAttrVal("defaultTx",null);
		// A blank setting is treated the same as an absent one.
		if ( defaultTx != null && defaultTx.trim().length() == 0)
			defaultTx = null;
		
		// Fill map
		CodeObject query   = handler().getCL("qidoEndpoints");
		if ( query != null )
		{
			List<WSE> list = new IteratorCOBImpl(WSE.class, query.getChilds() ).getList();
			for( WSE wse : list )
			{
				if ( !wse.active())
					continue;
				// Entries are keyed by getWseKey(), which retrieve later looks up with the item's
				// repository UID.
				quidoMap.put(wse.getWseKey(),wse);
			}
		}
		CodeObject wado    = handler().getCL("wadoEndpoints");
		// Both maps are filled once here, so configuration changes need classLoaded to run again.
		List<WSE> list = new IteratorCOBImpl(WSE.class, wado.getChilds() ).getList();
			for( WSE wse : list )
			{
				wadoMap.put(wse.getWseKey(),wse);
			}
	}
	  
	public XDSI2WadoStreamTestHandler()
	{                                             
		documentFactory = DocumentBuilderFactory.newInstance();
		documentFactory.setNamespaceAware(true);
	}
  
  /**
   * Reads the first entry of the "Value" array of one attribute in a DICOM JSON object keyed by
   * tag. It returns null when the attribute or its values are missing, text for a string, and
   * decimal text via getInt for a number; any other type, and any library error, is rethrown as an
   * Exception whose message names the tag.
   */
  private String _readTag(JSONObject dcmData,String tag,STL stl) throws Exception
  {
	  try
	  {
		String value = null;   
		JSONObject sp = dcmData.getJSONObject(tag);
		// A missing attribute object means the tag is not present in the QIDO response.
		if ( sp == null )
		 return null;
		JSONArray o = sp.getJSONArray("Value");
		if ( o != null && o.length() > 0 )
		{
			Object tmp = o.get(0);
			if ( tmp instanceof String )
			{
				value = o.getString(0);
			}
			else if ( tmp instanceof Number)
			{
				// Numbers go through getInt, so the result is always an integer rendered as text.
				value = "" +  o.getInt(0);
			}
			else
				throw new JSONException("Error reading Tag [" + tag + "] -> JSONArray[0] unknown type [" + o.getClass().getSimpleName() + "]"); 
		}
		return value;
	  }
	  catch( Exception e)
	  {
		  // Only the message of the underlying failure is carried into the new exception.
		  throw new Exception("Error reading Tag [" + tag + "]:" + e.getMessage() ); 
	  }
	  
  }
   
   /**
    * Per-instance record stored in the request's instance cache; isLoaded and repoUID are set only
    * by _checkStatus after all its checks pass, and retrieve later uses them for the SOP class and
    * repository statistics.
    */
   public class ReportInfo
   {
	   public String sopInstUID  = "";
       public String sopClassUID = "";
       public boolean isLoaded   = false;
       public String  repoUID    = "";
           
	   public ReportInfo(String sopInstUID,String sopClassUID)
	   {
		   this.sopInstUID  = sopInstUID;
		   this.sopClassUID = sopClassUID;
	   }
   }
   
   /**
    * Builds a ReportInfo from the SOP Class UID (0008,0016) and SOP Instance UID (0008,0018)
    * attributes; a failing tag read propagates to the caller, while the try only covers logging
    * and construction.
    */
   private ReportInfo _createInfo(JSONObject dcmData,STL stl) throws Exception
   { 
	   String sopClassUID                 = _readTag(dcmData,"00080016",stl);
	   String sopInst                     = _readTag(dcmData,"00080018",stl);
	   
	   try
	   {
		   stl.debug("sopInst [" + sopInst + "] sopClassUID [" + sopClassUID + "].");
		   ReportInfo info = new ReportInfo(sopInst,sopClassUID);
  		   return info;
	   }
	   catch ( Exception e)
	   {
		 stl.warn(e.getMessage());
		 return new ReportInfo(sopInst,sopClassUID);
	   }

	   
   }
   /**
    * Fills the container with every instance of the series as reported by QIDO and returns true
    * when at least one was added.
    */
   private boolean _queryInstancesBySeries(HashMap<String,Object> container, XdsTransactionInstance trans,WSE quidoWSE, DcmEndpointImpl cfindWSE, String studyUID, String serUID) throws Exception
   {
	   boolean found = _queryInstancesBySeriesQuido(container,trans,quidoWSE,studyUID,serUID);
       
       return found;
   }
   
   /**
    * Each instance is stored under its SOP instance UID. After a non-empty result, the series UID
    * is also stored as a marker so later items of the same series skip this query. All work sits
    * inside a translog part that is always closed.
    */
   private boolean _queryInstancesBySeriesQuido(HashMap<String,Object> container, XdsTransactionInstance trans,WSE quidoWSE, String studyUID, String serUID) throws Exception
   {
		trans.stl().startPart("_queryInstancesBySeriesQuido"," study:" + studyUID + " ser:" + serUID);
	    trans.stl().info("_queryInstancesBySeriesQuido" + " study:" + studyUID + " ser:" + serUID);
	   
			String aet = null;
			boolean found = false;
			try
			{
			   JSONArray           data = null; 
			   trans.stl().debug("QUIDO: studyUID:" + studyUID + ": ser:" + serUID + ":");
			   QuidoQuery quido   = new QuidoQuery(trans, quidoWSE,null);
			   data = quido.queryInstanceBySeriesUID(studyUID,serUID,false,aet);
			   // An empty answer returns false without storing the series marker, so the next item
			   // of this series triggers the query again.
			   if ( data == null || data.length() == 0 )
				   return found;
			   
			   for ( int i = 0; i < data.length(); i++ )
			   {
				   JSONObject dcmData = data.getJSONObject(i);
				   ReportInfo info    = _createInfo(dcmData,trans.stl());   
				   container.put(info.sopInstUID,info);
				   found = true;
			   }
			   trans.stl().debug("Found " +container.size() + " Instances for study with UID [" + studyUID + "] , SeriesInstanceUID [" + serUID + "] ");
			   // marks the series as already queried
			   container.put(serUID,serUID);
			}
			finally
			{
				// Closing the part in finally keeps startPart and stopActPart paired even when the
				// query throws.
				trans.stl().stopActPart();
			}
		   return found;
   }
   

   /**
    * Resolves a single instance directly when the series query did not yield it; a null result is
    * turned into an exception naming study, series, instance and QIDO URL.
    */
   private ReportInfo _queryInstanceByInstanceUID(XdsTransactionInstance trans, WSE quidoWSE,DcmEndpointImpl cfindWSE,String studyUID, String serUID, String sopUID) throws Exception
   {
	  ReportInfo info = null; 
      String aet = null;
      
      info = _queryInstanceByInstanceUIDQuido(trans,quidoWSE,studyUID,serUID,sopUID,aet);
   	  if ( info == null )
    	throw new Exception ("Quido returns no data for StudyInstanceUID ["+ studyUID + "]" + ", SeriesInstanceUID [" + serUID + "] SopInstance [" + sopUID + "] url [" + quidoWSE.url() + "]");
   	  
   	  return info;   
   }
   
   /**
    * Queries one instance and uses only the first element of the answer; an empty answer throws,
    * and a failure to log the raw JSON is swallowed so it cannot stop the retrieve.
    */
   private ReportInfo _queryInstanceByInstanceUIDQuido(XdsTransactionInstance trans, WSE quidoWSE,String studyUID, String serUID, String sopUID,String aet) throws Exception
   {
		   trans.stl().startPart("_queryInstanceByInstanceUIDQuido",sopUID);
	   try
	   {

	       JSONArray           data = null; 
		   QuidoQuery quido   = new QuidoQuery(trans, quidoWSE,null);
		   data = quido.queryInstance(studyUID,serUID,sopUID,false,aet);
	   
		   if ( data == null || data.length() == 0 )
			throw new Exception ("QUIDO returns no data for SOPInstanceUID ["+ sopUID + "] (" + quidoWSE + ")");
   	  
	   	   JSONObject dcmData = data.getJSONObject(0);
	   	   try
	   	   {
	   		   trans.stl().addContent(STLLevel.DEBUG, new STLContentJSON(dcmData,"QIDO-Response"));
	   	   }
	   	   catch ( Exception e)
	   	   {
	   		   e.printStackTrace();
	   	   }
	   	   ReportInfo info    = _createInfo(dcmData,trans.stl());   
	   	   
		   return info;
	   }
	   finally 
	   {
			trans.stl().stopActPart();
	   }
   }
   
   /**
    * Makes sure one requested instance exists and matches before it is streamed. Example: items A
    * and B in series S. For A, S is not cached, so the series query stores A, B and the marker S,
    * and A is found. For B, S is present and B comes from the cache with no query. Only an
    * instance missing from its series result is queried individually and then cached.
    */
   private void _checkStatus(HashMap<String,Object> containerSopInst, XdsTransactionInstance trans, WSE quidoWSE,DcmEndpointImpl cfindWSE,String studyUID, String serUID, String sopUID,List<String> transferSyntaxUIDList,String repoUID) throws Exception
   {
	   trans.stl().debug("Start Query for SOPInstanceUID [" + sopUID + "]");
	   // The container mixes series markers (String values) and instances (ReportInfo values) in
	   // one key space.
	   if ( !containsKeyOrLoad(containerSopInst, serUID) )
	   {
		_queryInstancesBySeries(containerSopInst,trans,quidoWSE,cfindWSE,studyUID,serUID);
	   }
	   ReportInfo info = null;
	   
	   
	   if( containerSopInst.containsKey(sopUID) )
	   {
		   info = (ReportInfo)containerSopInst.get(sopUID);
		   trans.stl().info(  " found sopUID [" + sopUID + "] in Cache, no Query necessary.");
	   }
	   else
	   {
		   trans.stl().info(  "** sopUID [" + sopUID + "] NOT found in Cache, Query necessary.");
		   info = _queryInstanceByInstanceUID(trans,quidoWSE,cfindWSE,studyUID,serUID,sopUID);
		   containerSopInst.put(sopUID,info);
	   }
	  
 	   // The numbered messages tell apart a missing SOP class, a missing instance UID and a UID
 	   // mismatch.
 	   if ( info == null || info.sopClassUID == null || info.sopClassUID.length() == 0 )
 		  throw new Exception ("1) Can't find Dicom Object with id [" +  sopUID + "]");
 	   
 	   if ( info.sopInstUID == null || info.sopInstUID.length() == 0 )
 		  throw new Exception ("2) Can't find Dicom Object with id [" +  sopUID + "]");
       
 	   trans.stl().info("sopClass [" + info.sopClassUID + "] sopInstUID [" + info.sopInstUID + "]");
 	   trans.stl().addIndexIDs(info.sopInstUID);
 	   // A direct query may return a different instance than asked for, which is rejected here.
 	   if ( !sopUID.equals(info.sopInstUID) )
    	 throw new Exception ("3) SOPUID missmatch Query.[" + info.sopInstUID + "] != retrieve.[" + sopUID + "]");
       
 	   // Reached only when every check passed, so isLoaded marks exactly the instances accepted
 	   // for streaming.
 	   info.isLoaded = true;
 	   info.repoUID  = repoUID;
   }

   /**
    * Only tests presence; loading is done by the caller.
    */
   private static boolean containsKeyOrLoad(HashMap<String,Object> container, String key)
   {
	   return container.containsKey(key);
   }

   /**
    * Its message always starts with "[E102]". createRegistryError copies that message into the
    * error element, and retrieve uses this type to refuse the remaining items of the series.
    */
   private class  TransferSyntaxMissMatch extends Exception
  	{ // E102
    	public TransferSyntaxMissMatch(String txt)
    	{
      		super("[E102]" + txt);
    	}
  	}
   
   /**
    * Checks the stored transfer syntax once per series. If it is among the requested ones, nothing
    * is cached, and the data source uses removeTrx and defaultTx. Otherwise, if defaultTx was
    * requested, it is cached for the series so the stream asks WADO for it; if not, a
    * TransferSyntaxMissMatch is thrown. Example: requested [A, B], stored C, defaultTx B caches B;
    * requested [A] with stored C throws.
    */
   private void _checkTxFor(XdsTransactionInstance trans, String styUID,String serUID,String sopUID,WSE wadoWSE,List<String> transferSyntaxUIDList,Vector<String> SeriesTrxV) throws Exception
   {	   
	   trans.stl().info("SeriesTrxV:" + SeriesTrxV);
	   // the transfer syntax is checked once per series
	   if ( SeriesTrxV.contains(serUID) )
		   return;
	   
	   // This opens a full WADO request for the instance only to read its file meta header.
	   String trx = _getTxFor(trans,styUID,serUID,sopUID,wadoWSE);
	   
	   trans.stl().info("Trx [" + trx + "] for sopUID [" + sopUID + "]");
	   // An unknown syntax leaves the series unrecorded, so the next item of the series is checked
	   // again.
	   if ( trx == null )
		   return;
	   
	   // The series is recorded before the decision, so a series that failed here is not fetched
	   // again.
	   SeriesTrxV.addElement(serUID);
	   if ( transferSyntaxUIDList.contains(trx) )
	   {
		   trans.stl().info("Trx [" + trx + "] is part of the requested one.");
	   }
	   else
	   {
		   if ( transferSyntaxUIDList.contains(this.defaultTx) )
		   {
			   trans.stl().info("Trx [" + trx + "] not allowed -> use default [" + defaultTx + "]");
	   		   trans.data().storeCachedObject(TRX_SER_PREFIX + serUID, defaultTx );
		   }
		   else
			   throw new TransferSyntaxMissMatch("Requested TransferSyntaxUIDList not acceptable. (Missing [" + trx + " and " + this.defaultTx + "]).");
	   }
   }

   /**
    * Requests the object as application/dicom from the WADO URI endpoint and returns the
    * TransferSyntaxUID from its file meta information, parsed with dcm4che. The stream and
    * connection are closed in finally, close errors are only logged, and every other failure is
    * logged and rethrown.
    */
   private String _getTxFor(final XdsTransactionInstance trans, final String styUID,final String serUID,final String sopUID,final WSE wadoWSE) throws Exception
   {
	   try 
	   
	   {
			   // Example URL:
			   // base?requestType=WADO&contentType=application/dicom&studyUID=1&seriesUID=2&objectUID=3.
			   final String reqContentType = "&contentType=application/dicom";
			   final String wadourl        = wadoWSE.url() + "?requestType=WADO" + reqContentType + "&studyUID=" + styUID + "&seriesUID=" + serUID + "&objectUID=" + sopUID;
			   final SusiHttpClientStream httpClient  = new SusiHttpClientStream(wadoWSE,trans.stl(), "XdsISourceRetrieve", null, false );
			   trans.stl().info("retrieve:" + wadourl);
			   HttpURLConnection httpConnection = httpClient.connect(new WSEWrapped(wadoWSE,wadourl), SusiHttpClientStream.HttpMethod.GET);
			   InputStream dcmDataIn            = null;
			   try
			   {
					    dcmDataIn              = httpClient.process(null);
					    final DicomInputStream inputStream = new DicomInputStream(dcmDataIn);
					    Attributes theFmi	    = inputStream.getFileMetaInformation();
					    // dcm4che returns null when the tag is absent, which _checkTxFor treats as
					    // an unknown syntax.
					    String trx            = theFmi.getString( Tag.TransferSyntaxUID );
						return trx;
			   }
			   finally
			   {
						try
						{
						  if ( dcmDataIn != null )
								  dcmDataIn.close();    
						  if ( httpConnection != null )
								  httpConnection.disconnect();
						}
						catch( Exception ex)
						{
								  trans.stl().error("closing http connection error:" + ex.getMessage());
						}
			   }
	   } 
	   catch (Exception e)
	   {
		   trans.stl().error(e);
		   throw e;
	   }
	  
   
  }

   
  /**
   * Entry point for one transaction. It builds the full response and hands it to the transaction
   * with its attachments, turning per-item failures into RegistryError entries. A failure outside
   * the per-item try replaces the whole answer with an error-only response.
   */
  @Override
  public HandlerTerminationCondition retrieve(XdsTransactionInstance trans) throws SException
  {	  
	  trans.stl().debug( handler().buildCfgHierarchyInfo() + " start to retrieve DICOM images using WADO (Stream)");
	  
	  double startT = System.currentTimeMillis();
	  String sinfo1 = new SystemInfo().memInfo();
	  try
	  {               
		  final XdsRetrieveRqParser parser = trans.retrieveRequestParser();
		  // Any other request type is refused with an SException before any endpoint is contacted.
		  if ( !parser.type().equals(XdsRetrieveRqParser.XdsRetrievType.RetrieveImagingDocumentSetRequest ))
			  throw new SException(SExceptionInfoSoap.SoapActionNotSupported,"only support RetrieveImagingDocumentSetRequest - received:" + trans.data().soapActionRqStr(),handler().buildCfgHierarchyInfo());
  		  // An absent flag or "1" means this handler answers; any other value records "0" and
  		  // returns CONTINUE without building a response.
  		  Object   val = trans.data().getCachedObject("Rad69ToWadoRequest");
		  if ( val == null || "1".equals(val) )
		  {
			  trans.data().storeCachedObject("DOC_rad69ToWadoRequest", "1");
		  }
		  else
		  {
			  trans.data().storeCachedObject("DOC_rad69ToWadoRequest", "0");
			  trans.stl().info("Handler will nit prosess this request, Rad69ToWadoRequest [" + val + "].");
			  return HandlerTerminationCondition.CONTINUE;
		  }
		  
	final List<SoapAttachment> listAttachs          = new ArrayList<SoapAttachment>();
	// Response skeleton; the Success status set here is overwritten once all items are processed.
	final Document retrieveDocumentSetResponse      = documentFactory.newDocumentBuilder().getDOMImplementation().createDocument("urn:ihe:iti:xds-b:2007","RetrieveDocumentSetResponse",null); 
	final Element registryResponse                  = retrieveDocumentSetResponse.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryResponse");
	registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
	retrieveDocumentSetResponse.getDocumentElement().appendChild(registryResponse);
	// The error list collects one RegistryError per failed item and is removed again when it stays
	// empty.
	final Element RegistryErrorList = createRegistryErrorList(retrieveDocumentSetResponse);
	registryResponse.appendChild(RegistryErrorList);
	List<XdsIStudyItem> studies = parser.studies();
	// Series UIDs whose transfer syntax was already checked, shared across all studies of the
	// request.
	Vector<String> SeriesTrxV = new Vector<String>();
	// Counts every item reached, failed or not; the failed count logged later is this minus the
	// number of attachments.
	int requestedPicCnt = 0;
	// cache of queried series and instances, shared by all studies
	HashMap<String,Object> containerSopInst=new HashMap<String, Object>();
	
	for ( XdsIStudyItem study : studies )
	{
				trans.stl().addIndexIDs(study.studyInstanceUID());
				
				for ( XdsISeriesItem series : study.series() )
				{
					// Reset per series; set when an item of this series hit a
					// TransferSyntaxMissMatch.
					boolean transferSyntaxFailed = false;
					
					for ( XdsRetrieveItem item : series.items() )
					{
							// This throw sits outside the per-item try, so it ends the loops and
							// the outer catch answers the whole request with a single error
							// document. Example: series items X and Y, where X mismatches: X gets
							// a RegistryError, then Y triggers this throw.
							if ( transferSyntaxFailed )
								throw new TransferSyntaxMissMatch("Requested TransferSyntaxUIDList not acceptable.");  
							
							requestedPicCnt++;
							final String repoUID    = item.repoUid();
							trans.stl().debug("Try to resolve repUID [" + repoUID + "] to Wado and Query- URL");
							WSE repOID2QidoURLWSE = quidoMap.get(repoUID);
							// Like this check, the WADO lookup below throws outside the per-item
							// try, so an unknown repository UID is not recorded as a per-item
							// RegistryError.
							if ( repOID2QidoURLWSE == null )
								throw new SException(SExceptionInfoSoap.UnableToAccessConfigEntry,"resolve repositoryUID ["+ repoUID + "]" + " to QIDOURL failed.",handler().buildCfgHierarchyInfo());
					   	   
							WSE repOID2WadoURLWSE = wadoMap.get(repoUID);
							if ( repOID2WadoURLWSE == null )
								   throw new SException(SExceptionInfoSoap.UnableToAccessConfigEntry,"resolve repositoryUID ["+ repoUID + "]" + " to WadoRS-Retrieve-URL failed.",handler().buildCfgHierarchyInfo());
					   	   
							try
							{
								 if ( repOID2QidoURLWSE != null )
								 {
									trans.stl().debug("used Quido URL for repoUID [" + repoUID + "] ->  [" + repOID2QidoURLWSE.url() + "] ");
								 }
							  	 trans.stl().debug("used WadoURL for repoUID [" + repoUID + "] -> [" + repOID2WadoURLWSE.url() + "]");
							  	 
							  	 // The instance is confirmed via QIDO first, so the WADO transfer
							  	 // syntax request runs only for instances that exist and match.
							  	 this._checkStatus(containerSopInst,trans,repOID2QidoURLWSE,null,study.studyInstanceUID(),series.seriesInstanceUID(),item.docUid(),parser.transferSyntaxUIDList(),repoUID);
							  	 this._checkTxFor(trans,study.studyInstanceUID(),series.seriesInstanceUID(),item.docUid(),repOID2WadoURLWSE,parser.transferSyntaxUIDList(),SeriesTrxV);
							  	 
								 // Stored per item, so the host of the last processed item
								 // remains.
								 trans.data().storeCachedObject("DOC_retrieve_location_host",repOID2WadoURLWSE.URL().getHost());
								 // The data source does not contact WADO yet; the object is
								 // fetched only when its getInputStream is called.
								 MyFileDataSource ds = new MyFileDataSource(study.studyInstanceUID(),series.seriesInstanceUID(),item.docUid(),repOID2WadoURLWSE,parser.transferSyntaxUIDList(),trans);
								
								 DataHandler datahandl = new DataHandler(ds);
								 // The document UID serves as the attachment's content ID, tying
								 // it to the DocumentResponse built below.
								 SoapAttachment myAttachment = new SoapAttachment(datahandl,datahandl.getContentType(),item.docUid(),"urn:ihe:iti:xds-b:2007","Document",false,"DocumentResponse");
								 listAttachs.add(myAttachment);
			                      
								Element documentResponse          = retrieveDocumentSetResponse.createElementNS ("urn:ihe:iti:xds-b:2007", "DocumentResponse");
								Element homeCommunityId           = retrieveDocumentSetResponse.createElementNS ("urn:ihe:iti:xds-b:2007", "HomeCommunityId");
								Element repositoryUniqueId        = retrieveDocumentSetResponse.createElementNS ("urn:ihe:iti:xds-b:2007", "RepositoryUniqueId");
								Element documentUniqueId          = retrieveDocumentSetResponse.createElementNS ("urn:ihe:iti:xds-b:2007", "DocumentUniqueId");
								Element mimeType                  = retrieveDocumentSetResponse.createElementNS ("urn:ihe:iti:xds-b:2007", "mimeType");
								
								documentResponse.appendChild(homeCommunityId);
								documentResponse.appendChild(repositoryUniqueId);
								documentResponse.appendChild(documentUniqueId);
								documentResponse.appendChild(mimeType);

								homeCommunityId.setTextContent(item.hcID());
								repositoryUniqueId.setTextContent(item.repoUid());
								documentUniqueId.setTextContent(item.docUid());
								// image/gif when a requested syntax starts with the configured
								// prefix, otherwise application/dicom.
								mimeType.setTextContent(ds.getContentType());
								
								retrieveDocumentSetResponse.getDocumentElement().appendChild(documentResponse);
							}
							catch ( Exception e)
							{
								// Marks the series so its remaining items are refused; the error
								// entry uses the document UID as location.
								if ( e instanceof TransferSyntaxMissMatch)
									transferSyntaxFailed = true;
								e.printStackTrace();
								trans.stl().error("retrieve failed!",e);
								RegistryErrorList.appendChild(createRegistryError(e,"RetrieveImagingDocumentSetError","urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error",item.docUid(),retrieveDocumentSetResponse));
							}
					}
					
				}
				
			}
			// No attachments gives Failure with the error list kept; attachments plus errors give
			// PartialSuccess; attachments without errors give Success with the empty list removed.
			if ( listAttachs == null || listAttachs.isEmpty() )
				registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");
			else
			{
				if (RegistryErrorList.hasChildNodes())
					registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:PartialSuccess");
				else
				{
					registryResponse.removeChild(RegistryErrorList);
					registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
				}
			}
			
		String sinfo2 = new SystemInfo().memInfo();
		// Attachments are passed along with the body, so their data sources are read only after
		// this point.
		trans.data().createSetSoapRsp(retrieveDocumentSetResponse.getDocumentElement(),trans.stl(),listAttachs);
		String sinfo3 = new SystemInfo().memInfo();
		trans.stl().debug("start execution:\n" + sinfo1);
		trans.stl().debug("start creating soap-body:\n" + sinfo2);
		trans.stl().debug("finished creating soap-body:\n" + sinfo3);
		List<String> sopClassL = new ArrayList<String>();
		List<String> repUIDL = new ArrayList<String>();
		// Only ReportInfo values with isLoaded contribute; series markers are skipped by the
		// instanceof test. The lists keep distinct SOP classes and repository UIDs.
		for (Map.Entry<String,Object> entry : containerSopInst.entrySet())
		{
			if ( entry.getValue() instanceof ReportInfo)
			{
				
				ReportInfo info = (ReportInfo)entry.getValue();
				if ( !info.isLoaded ) continue;
				if ( !sopClassL.contains(info.sopClassUID))
					sopClassL.add(info.sopClassUID);
				if ( !repUIDL.contains(info.repoUID))
					repUIDL.add(info.repoUID);
			}
		}  
		
		double stopT = System.currentTimeMillis();
		try
		{
			// Strips the brackets from List.toString, turning "[a, b]" into "a, b".
			String sopClassLS = sopClassL.toString().replace("[", "");
			sopClassLS        = sopClassLS.replace("]", "");
			String repUIDS = repUIDL.toString().replace("[", "");
			repUIDS        = repUIDS.replace("]", "");
			String reqTrx = SUtil.list2Str(parser.transferSyntaxUIDList());
			trans.stl().debug("DOC_header_creation_time:" + (stopT - startT));
			trans.stl().debug("DOC_retrieve_sopClasses:"  + sopClassLS);
          
	 	    trans.stl().debug("DOC_retrieveLocationUId:" + repUIDS);
			trans.stl().debug("DOC_retrieveLocationUId_count:" + repUIDL.size());
			trans.stl().debug("DOC_requested_image_count:" + requestedPicCnt);
			// Example: 5 requested and 3 attachments log 2 failed.
			trans.stl().debug("DOC_failed_retrieve_image_count:" + (requestedPicCnt - listAttachs.size()));
			trans.stl().debug("DOC_reqTrx:" + reqTrx);
			
			trans.data().storeCachedObject("DOC_header_creation_time:", "" + (stopT - startT));
			trans.data().storeCachedObject("DOC_retrieve_sopClasses",sopClassLS);
			trans.data().storeCachedObject("DOC_retrieveLocationUId_count",repUIDL.size());
			trans.data().storeCachedObject("DOC_retrieveLocationUId",repUIDS);
			trans.data().storeCachedObject("DOC_requested_image_count",""+requestedPicCnt);
			trans.data().storeCachedObject("DOC_failed_retrieve_image_count",requestedPicCnt-listAttachs.size());
			trans.data().storeCachedObject("DOC_reqTrx",reqTrx);
		}
		catch ( Exception e)
		{
			// Statistics failures are only logged and never change the response already set.
			trans.stl().warn(e.getMessage());
		}
	   
	   } 
	   catch (Exception e) 
	   {
		// Builds an error-only response located at trans.location(); if that fails, the
		// IOException becomes an UnexpectedError SException.
		e.printStackTrace();
		trans.stl().error(e);
		try
		{
					Document outXML  = createRetrieveImagingDocumentSetError(e,"RetrieveImagingDocumentSetError","urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error",trans.location());
					trans.data().soapRspMessage(trans.data().createSoapRsp(outXML.getDocumentElement(), trans.stl()));
		}
		catch (IOException e1) 
		{
				e1.printStackTrace();
				trans.stl().error(e1);
				throw new SException(SExceptionInfo.UnexpectedError,e1.getMessage(),handler().buildCfgHierarchyInfo(),e1);
		}
	   }
	trans.stl().info("End of handler XDSI2WadoStreamHandler2");
	// Every path that does not throw returns CONTINUE.
	return HandlerTerminationCondition.CONTINUE;
}
  
  // - Utility
public Document createRetrieveImagingDocumentSetError(Object exception,String code,String severity,String location) throws IOException 
{
	try 
	{
	Document RetrieveDocumentSetResponse = documentFactory.newDocumentBuilder().getDOMImplementation().createDocument("urn:ihe:iti:xds-b:2007","xdsb:RetrieveDocumentSetResponse",null); 
	Element root = RetrieveDocumentSetResponse.getDocumentElement();
	Element RegistryResponse = RetrieveDocumentSetResponse.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryResponse");
	RegistryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");
	root.appendChild(RegistryResponse);
	Element RegistryErrorList = createRegistryErrorList(RetrieveDocumentSetResponse);
	RegistryErrorList.appendChild(createRegistryError(exception,code,severity,location,RetrieveDocumentSetResponse));
	RegistryResponse.appendChild(RegistryErrorList);
	return RetrieveDocumentSetResponse;
	} 
	catch (Exception e) {
		throw new IOException(e.getMessage());
	}
}
/**
 * Returns an empty, unattached list element; the caller appends errors and places it.
 */
private Element createRegistryErrorList(Document response) 
{
	Element RegistryErrorList = response.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryErrorList");
	return RegistryErrorList;
}

/**
 * The error text is the SException info code, the "[E102]"-prefixed message of a
 * TransferSyntaxMissMatch, or "[E101]" for anything else; codeContext is always the same fixed
 * text.
 */
private Element createRegistryError(Object exception,String code,String severity,String location,Document response) 
{
	
	Element RegistryError = response.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryError");
	RegistryError.setAttribute("codeContext", "Retrieve failed.");
	RegistryError.setAttribute("errorCode", code);
	RegistryError.setAttribute("severity", severity);
	RegistryError.setAttribute("location", location);
	if ( exception instanceof SException )
		RegistryError.setTextContent(((SException)exception).getInfo().getCode()); // [E###]
	else
	if ( exception instanceof TransferSyntaxMissMatch )
		RegistryError.setTextContent(((TransferSyntaxMissMatch) exception).getMessage()); // [E###]
	else
		RegistryError.setTextContent("[E101]"); // Unknown Error
	return RegistryError;
}

// DataSource that streams the object from the WADO endpoint
public class MyFileDataSource implements DataSource
{
	/**
	 * Lazy data source for one instance: the constructor only records UIDs and picks content type
	 * and size, and the WADO connection is opened when getInputStream is called.
	 */
	private      String contentType = "application/dicom";
	private XdsTransactionInstance trans;
	private WSE wadoWSE         = null;        
	private String styUID       = null;
	private String serUID       = null;
	private String sopUID       = null;
	/**
	 * rows and columns always get the same value, set only when a matching syntax has a suffix; a
	 * non-null rows also drops contentType and transferSyntax from the streaming URL.
	 */
	private String rows         = null;
	private String columns      = null;
	
	private List<String> newTransferSyntaxUIDL=null;
	public MyFileDataSource(String styUID,String serUID,String sopUID,WSE wadoWSE,List<String> newTransferSyntaxUIDL,XdsTransactionInstance trans)
	{
		this.styUID     = styUID;
		this.serUID     = serUID;
		this.sopUID     = sopUID;
		this.trans      = trans;
		this.wadoWSE    = wadoWSE;
		this.newTransferSyntaxUIDL = newTransferSyntaxUIDL;
		_setContentType("application/dicom");
		
		// Example: a requested value made of the prefix followed by ".512" becomes "512" after
		// both removals, so rows = columns = "512". With several matches, the last suffixed one
		// wins, and a match without a suffix does not clear an earlier size.
		for ( String transferSyntax : newTransferSyntaxUIDL)
		{
			// the ELGA transfer syntax requests a GIF, an optional suffix gives its size
			if ( transferSyntax.startsWith(XDSI2WadoStreamTestHandler.this.elgaTransferSyntax) )
			{
				transferSyntax = transferSyntax.replaceAll(XDSI2WadoStreamTestHandler.this.elgaTransferSyntax,"");
				transferSyntax = transferSyntax.replaceAll("\\.","");
				if ( !transferSyntax.isEmpty())
				{
					rows = transferSyntax;
					columns = transferSyntax;
				}
				 
				_setContentType("image/gif");
				
			}
		}
	}
	
	private void _setContentType(String ct)
	{
		contentType = ct;
	}
	
	@Override
	public String getContentType() 
	{
		return this.contentType;
	}

	/**
	 * Flushes the HTTP response, then opens the stream with defaultTx as the fallback syntax. Any
	 * open failure is logged and yields a stream holding one zero byte instead of the object, so
	 * the response is still written.
	 */
	@Override
	public InputStream getInputStream() throws IOException
	{
				
		// flush the response before streaming
		try 
		{
			
			// Flush failures are logged as warnings and never stop the streaming.
			if ( trans.data().httpRsp() != null &&   trans.data().httpRsp().getOutputStream() != null )
			{
				try
				{
					trans.data().httpRsp().flushBuffer();
				    trans.data().httpRsp().getOutputStream().flush();
				    trans.stl().debug("flush and flushBuffer. ");
				}
				catch ( Exception e)
				{
					trans.stl().warn("flushBuffer/flush exception:" + e.getMessage());
					trans.stl().log(STLLevel.WARN,new STLException(e));
				}
			}
			else
				trans.stl().warn("No flush trans.data().httpRsp() is null [" + (trans.data().httpRsp() == null) + "]");
		}
		catch ( Exception e)
		{
			trans.stl().warn("flush error: " + e.getMessage());			
		}
                try
                {
                    return _getInputStream(defaultTx);
                }
                catch( Exception e)
                {
                    trans.stl().error("1) Retrieve error [" + e.getMessage() + "] for sopUID [" + sopUID + "] serUID [" + serUID + "] styUID [" + styUID +"].");
                    return new ByteArrayInputStream(new byte[1]);
                }
	}

	/**
	 * Raised when WADO answers HTTP 406 for the requested format.
	 */
	private class  NotAcceptable extends Exception
  	{  
    	public NotAcceptable(String txt)
    	{
      		super(txt);
    	}
  	}
	
	/**
	 * Builds the WADO URL and opens it. With rows set, no contentType or transferSyntax is sent.
	 * Otherwise a cached series override B adds &transferSyntax=B; without one, removeTrx true
	 * sends none, and removeTrx false sends tsx if it is not blank. The returned stream stays open
	 * for the caller; on failure the stream and connection are closed first.
	 */
	public  InputStream _getInputStream(String tsx) throws Exception
	{
	      
		try
		{
                   String requestedTrx = "";
                   String reqContentType = "&contentType=application/dicom";
                   if ( this.rows != null )
                   {
                                requestedTrx = "";      
								reqContentType = "";
                   }
				   else
				   {
										reqContentType = "&contentType=application/dicom";
                           Object o = trans.data().getCachedObject(TRX_SER_PREFIX + serUID);
                           trans.stl().debug("[" + o + "] -> " + TRX_SER_PREFIX + serUID);
                           if ( o == null )
                           {
                                    if ( removeTrx )
                                        requestedTrx = "";
                                    else
                                        requestedTrx = ( tsx != null && tsx.trim().length() > 0 ) ? "&transferSyntax=" + tsx : "";
                           }
                           else
                                requestedTrx = "&transferSyntax=" + (String)o;
					}
				    // Example:
				    // base?requestType=WADO&studyUID=1&seriesUID=2&objectUID=3&rows=512&columns=512
				    // in the GIF case.
				    String wadourl = wadoWSE.url() + "?requestType=WADO" + reqContentType + "&studyUID=" + styUID + "&seriesUID=" + serUID + "&objectUID=" + sopUID + requestedTrx + ( rows != null ? "&rows=" + rows : "" ) + ( columns != null ? "&columns=" + columns : "" );
					final SusiHttpClientStream httpClient  = new SusiHttpClientStream(wadoWSE,trans.stl(), "XdsISourceRetrieve", null, false );
					trans.stl().info("retrieve:" + wadourl);
					HttpURLConnection httpConnection = httpClient.connect(new WSEWrapped(wadoWSE,wadourl), SusiHttpClientStream.HttpMethod.GET);
					InputStream dcmDataIn            = null;
					try
					{
							     dcmDataIn              = httpClient.process(null);
    					}
                        catch ( Exception e)
                        {
                                if ( dcmDataIn != null )
                                	dcmDataIn.close();    
                                try
                                {
                                	if ( httpConnection != null )
                                		httpConnection.disconnect();
                                }
                                catch( Exception ex)
                                {
                                	trans.stl().error("closing http connection error:" + ex.getMessage());
                                }
								// The status from the failed call decides between NotAcceptable
								// and rethrowing the original exception.
								if ( httpClient.lastHttpRspStatus() == 406)
								{
    								throw new NotAcceptable(httpClient.lastHttpRspMessage() + " " + httpClient.lastHttpRspStatus());
								}
								else
									throw e;
						}
						// Wrapped so that closing the stream is logged.
						MyInputStream myin = new MyInputStream(dcmDataIn,trans.stl());
                        
						return myin;  
		}
		catch (Exception e)
		{
			trans.stl().error(e);
			throw e;
		}
	}

	@Override
	public String getName()
	{
		// A read-only source: it has no name and no output stream.
		return null;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return null;
	}
}

// InputStream wrapper that logs when the HTTP stream is closed
public class MyInputStream  extends InputStream
{
	/**
	 * Overrides only read() and close(), so bulk reads fall back to the InputStream default that
	 * calls read() once per byte; close() closes the wrapped stream and then logs its hash code.
	 */
	private InputStream orig = null;
	private STL         stl  = null;
	public MyInputStream(InputStream in,STL stl)
	{           
		orig = in;
		this.stl = stl;                
	}	
	@Override
	public int read() throws IOException {
		return orig.read();
	}
	@Override
	public void close() throws IOException {
		orig.close();
		stl.debug("close HTTP-Inputstream [" + orig.hashCode() + "]");
	} 
}



}
