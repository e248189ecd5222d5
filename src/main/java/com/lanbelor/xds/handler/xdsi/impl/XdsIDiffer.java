/*
 * Splits an XDS-I imaging retrieve into instances already held in the DICOM cache and instances
 * that must be fetched from an external repository, then merges both sets into one
 * RetrieveDocumentSetResponse. _diff must run first: it asks ComputeDiff which documents are
 * cached, fills cacheFoundContainerH and xdsiContainer, and builds the
 * RetrieveImagingDocumentSetRequest XML for the rest. extendRspWithCacheSopUIDs then takes the
 * external SOAP response or builds a substitute, counts its DocumentResponse entries, appends one
 * DocumentResponse per cached instance and records each xop href-to-UID pair in hrefMap, which
 * getReportInfoForHrefID reads later. Static helpers build failure responses and single-instance,
 * series or n-image retrieve requests from the same string templates.
 */
package com.lanbelor.xds.handler.xdsi.impl;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.resource.dcm.DcmEndpointImpl;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.xds.handler.xdsi.dicom.sr.SrRenderer;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.XdsStatusParser;
import com.lanbelor.xds.parser.obj.XdsISeriesItem;
import com.lanbelor.xds.parser.obj.XdsIStudyItem;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.creation.XmlCreator;

import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * xdsiContainer, hrefMap and the document counter are only ever added to, so repeated calls to
 * _diff or extendRspWithCacheSopUIDs on one instance build on the results of earlier calls.
 */
public class XdsIDiffer {

  /**
   * Each entry becomes one TransferSyntaxUID element, in list order, in the request built by
   * _diff; it is read only when that request is built, and it must not be null at that point.
   */
  private List<String> elgaRetrieveTransferSyntaxL = null;
  /**
   * Passed unchanged to ComputeDiff.diff, logged as a warning at the start of _diff and echoed in
   * the not-found log block.
   */
  private boolean loadEverythingFromElga = false;

  /**
   * Keeps the caller's list reference, so later changes to that list show up in requests built
   * afterwards.
   */
  public XdsIDiffer(List<String> elgaRetrieveTransferSyntax, boolean loadEverythingFromElga_) {
    elgaRetrieveTransferSyntaxL = elgaRetrieveTransferSyntax;
    loadEverythingFromElga = loadEverythingFromElga_;
  }

  // -> use this hashmap to get the sopUID of the dicomCache.
  private  HashMap<String,String> hrefMap = new HashMap<String, String>();
  /**
   * Returns the live map: keys are xop Include hrefs with the cid: prefix removed, values are
   * DocumentUniqueIds; it is filled by extendRspWithCacheSopUIDs.
   */
  public final HashMap<String,String> getHrefMap() { return hrefMap; };

  /**
   * Resolves in two steps, href to UID through hrefMap and then UID to ReportInfo through
   * xdsiContainer; since cached instances are kept out of xdsiContainer in _diff, a cached
   * instance's href reaches the second exception.
   */
  public ReportInfo getReportInfoForHrefID(String hrefId) throws Exception {
     // Every angle bracket is removed, not only those at the ends, so a Content-ID of the form
     // <1.2.3> becomes 1.2.3 before the lookup.
     hrefId = hrefId.replace("<","");
     hrefId = hrefId.replace(">","");
     String sopuid = hrefMap.get(hrefId);
     // An empty mapped value is treated like a missing one.
     if (sopuid == null || sopuid.length()==0) throw new Exception("Can't find SOPInstanceUID with xdsiRetriveDocumentResponse with Document.hrefId ["+hrefId+"]");
     ReportInfo rpInfo = xdsiContainer.get(sopuid);
     if (rpInfo == null) throw new Exception("Can't find ReportInfo for SOPInstanceUID ["+sopuid+"]");
     return rpInfo;
  } // getReportInfoForHrefID
  
  
  // filled with ReportInfo, if the sopuid was found in the dicom cache.
  private  HashMap<String,ReportInfo> cacheFoundContainerH = new HashMap<String,ReportInfo>();
  // -> use this hashmap to create the ELGA-XDS.i Request
  private  HashMap<String,ReportInfo> xdsiContainer = new HashMap<String,ReportInfo>();  
  /**
   * Stays the empty string until _diff finds at least one instance that is not cached; a later
   * _diff that finds none keeps the earlier value.
   */
  private String xdsiRetrieveRequest = new String();
  
  public boolean  hasCacheFoundContainerHEntries() { return cacheFoundContainerH.size()>0; }
  public final HashMap<String,ReportInfo> getCacheFoundContainer() { return cacheFoundContainerH; }
  /**
   * Keyed by DocumentUniqueId and answers for the map set by the most recent _diff.
   */
  public boolean existsCache(String sopuid) { 
    return cacheFoundContainerH.containsKey(sopuid); 
  } // existsCache  
  public final HashMap<String,ReportInfo> getXdsiContainer() { return xdsiContainer; }
  public String getXdsiRetieveRequest() { return xdsiRetrieveRequest; }
  
  /**
   * The two overloads differ only in which endpoint type ComputeDiff is built from; _diff uses the
   * WSE when it is non-null.
   */
  public void diff(XdsRetrieveRqParser parser, XdsTransactionInstance trans, WSE wse) throws Exception {
    _diff(parser,trans,null,wse); 
  }
  
  public void diff(XdsRetrieveRqParser parser, XdsTransactionInstance trans, DcmEndpointImpl wse) throws Exception {
    _diff(parser,trans,wse,null); 
  }
  
  /**
   * Set by the most recent _diff; null before the first call or when building it threw.
   */
  private ComputeDiff compDiff = null; 
  
  public ComputeDiff getComputeDiff() { return compDiff; }
  
  /**
   * Needs both endpoints null-checked only for wseE: with wseE null, ComputeDiff is built from
   * dcmwse whatever its value.
   */
  public void _diff(XdsRetrieveRqParser parser, XdsTransactionInstance trans, DcmEndpointImpl dcmwse, WSE wseE) throws Exception {
    
    String txt = "Start Query."; 
    // Paired with stopActPart in the finally block, so the log part is closed even when the diff
    // or the XML building throws.
    trans.stl().startPart(txt,txt);

    if (loadEverythingFromElga == true ) trans.stl().warn("loadEverythingFromElga !! No Quido will be done -> Load every Instance from Elga."); 
    
    try {
      // Reset first so that a failing constructor leaves null rather than the ComputeDiff of an
      // earlier call.
      compDiff = null;
      if (wseE != null ) compDiff = new ComputeDiff(trans,wseE);         
      else compDiff = new ComputeDiff(trans,dcmwse);
      // Replaces the whole map; its keys are compared with each item's docUid below.
      cacheFoundContainerH = compDiff.diff(loadEverythingFromElga);
      trans.stl().debug("found in cache:"+cacheFoundContainerH);
      
      // Collects one StudyRequest element per study that still has at least one uncached instance.
      StringBuffer stySB = new StringBuffer();
    
      // Every instance is one document; repoid, docid and homecommunity-id are kept per instance.
      for(XdsIStudyItem study:parser.studies()) {
        
        // Runs for every study, including studies whose instances are all cached.
        trans.stl().addIndexIDs(study.studyInstanceUID());
        StringBuffer serSB = new StringBuffer(); 
        for(XdsISeriesItem series:study.series()) {
          StringBuffer instSB = new StringBuffer(); 
          for (XdsRetrieveItem item:series.items()) {
            // A cached instance gets neither a ReportInfo in xdsiContainer nor a DocumentRequest,
            // so a series or study left with nothing produces an empty inner string that
            // _createSeries and _createStudy then drop.
            if (cacheFoundContainerH.containsKey(item.docUid())) continue; // already found.
            ReportInfo tmp = new ReportInfo(study.studyInstanceUID(),series.seriesInstanceUID(),item);
            // Keyed by docUid: a duplicate docUid overwrites the earlier ReportInfo, while its
            // DocumentRequest is still written twice.
            xdsiContainer.put(item.docUid(), tmp);
            _createInstance(instSB,item.repoUid(),item.hcID(),item.docUid());
          } // for all instances
          _createSeries(serSB, series.seriesInstanceUID(), instSB.toString());
        } // for all series of the study
        _createStudy(stySB, study.studyInstanceUID(), serSB.toString());
      } // all studies.
      
      // stySB is never null here; a length above 5 means at least one StudyRequest was written,
      // otherwise xdsiRetrieveRequest keeps its previous value.
      if (stySB != null && stySB.length() > 5 ) {
        StringBuffer sbtrx = new StringBuffer();
        // An empty list yields an empty TransferSyntaxUIDList element.
        for (int i=0;i < elgaRetrieveTransferSyntaxL.size();i++) {
          sbtrx.append("   <iherad:TransferSyntaxUID>"+elgaRetrieveTransferSyntaxL.get(i)+"</iherad:TransferSyntaxUID>\n");
        } 
        // The ihe prefix covers the XDS.b DocumentRequest elements and the iherad prefix the XDS-I
        // study, series and transfer syntax elements.
        xdsiRetrieveRequest = 
          "<iherad:RetrieveImagingDocumentSetRequest xmlns:ihe=\"urn:ihe:iti:xds-b:2007\" xmlns:iherad=\"urn:ihe:rad:xdsi-b:2009\">\n" + stySB.toString() + 
          "<iherad:TransferSyntaxUIDList>\n" +
          sbtrx +
          "</iherad:TransferSyntaxUIDList>\n" +
          "</iherad:RetrieveImagingDocumentSetRequest>\n";
      }
      // All instances that must come from outside are logged together as one INFO content block.
      if (xdsiContainer.size() > 0 ) {
        StringBuffer sb = new StringBuffer();
        sb.append("SOPInstances not found in Cache (loadEverythingFromElga ["+loadEverythingFromElga+"]) :\n");
        for (ReportInfo s :  xdsiContainer.values()) {
          sb.append(s.toString()+"\n");
        }
        trans.stl().addContent(STLLevel.INFO, new STLContentString(sb.toString(),"Images not found in the Cache")); 
      }
    }
    finally  {
      trans.stl().stopActPart();
    }
  }
  
  /**
   * Counts DocumentResponse entries of the external response; incremented in
   * extendRspWithCacheSopUIDs and never reset, so a second call adds to the first count.
   */
  private int  amountOfRspContainElgaDocument = 0;
  public boolean rspContainElgaDocument() { return amountOfRspContainElgaDocument > 0 ; }
  public int amountOfRspContainElgaDocument() { return amountOfRspContainElgaDocument ; }

  
  /**
   * Looks only at direct element children and matches the node name case-insensitively as a
   * substring, prefix included, so ns2:DocumentUniqueId matches; the first match wins and no match
   * throws.
   */
  private String _getDocumentUniqueId(Element docRsp) throws Exception {
    
    NodeList nl = docRsp.getChildNodes();
    if (nl==null) throw new Exception("Can't find Element <DocumentUniqueId . (nl==null)");
    int len = nl.getLength();
    for (int i=0;i < len;i++) {      
      Node item = nl.item(i);
      if (item.getNodeType() == Element.ELEMENT_NODE) {
        String name = item.getNodeName();
        if (name != null) {
          if (name.toLowerCase().indexOf("documentuniqueid") != -1) {
            return item.getTextContent();
          }
        }
      }
    } // all child nodes.
    throw new Exception("Can't find Element <DocumentUniqueId .");
  }
  
  
  
  /**
   * Same child scan as _getDocumentUniqueId: the first direct child whose name contains mimetype
   * gets its whole text replaced, and no match throws.
   */
  private void _changeMimeType(Element docRsp,String newMimeType) throws Exception {
    
    NodeList nl = docRsp.getChildNodes();
    if (nl==null) throw new Exception("Can't find Element <mimeType . (nl==null)");
    int len = nl.getLength();
    for (int i=0;i < len;i++) {      
      Node item = nl.item(i);
      if (item.getNodeType() == Element.ELEMENT_NODE) {
        String name = item.getNodeName();
        if (name != null) {
          if (name.toLowerCase().indexOf("mimetype") != -1) {
            item.setTextContent(newMimeType);
            return;
          }
        }
      }
    } // all child nodes.
    throw new Exception("Can't find Element <mimeType .");
  }
  
  
  /**
   * Depends on the state left by _diff: cacheFoundContainerH decides which cached documents are
   * appended and whether the status becomes PartialSuccess, and xdsiContainer is the expected
   * external count and the set of accepted UIDs.
   */
  public Document extendRspWithCacheSopUIDs(SOAPMessage rsp, String elgaRequestMess,  
      DocumentBuilderFactory documentFactory, boolean isJpegRequested, XdsTransactionInstance trans)  throws Exception
  { 
    
    // Only whether the response and the request text are present is logged, not their content.
    String txt = "extendRspWithCacheSopUIDs rsp ["+(rsp != null ) + "] elgaRequestMess ["+(elgaRequestMess != null && elgaRequestMess.length() > 5 ) + "]";
    trans.stl().info(txt); 
    trans.stl().startPart("extendRspWithCacheSopUIDs","extendRspWithCacheSopUIDs");
    try {
      Document retrieveDocumentSetResponseDoc= null; 
      // With no SOAP response, a request text of at least 10 characters means instances were asked
      // for externally, so a Failure response listing every xdsiContainer entry is built;
      // otherwise only cached instances were wanted and an empty Success response is used.
      if (rsp == null) {
        // No response from elga: if elga images were requested this is treated as a soap-fault,
        // otherwise only cache images were requested and an empty success response is created.
        if (elgaRequestMess != null && elgaRequestMess.length() >= 10) retrieveDocumentSetResponseDoc = _createResponseForSoapFault(documentFactory);
        else retrieveDocumentSetResponseDoc = _createResponseForEmptyResponse(documentFactory); 
      }
      else {

        SOAPBody body = trans.data().soapBody(rsp);
        // The search is namespace-aware and reaches any depth of the body, not just its first
        // child.
        NodeList nl = body.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetResponse");   
        // Missing response element in a returned message is handled like a failed external call.
        if (nl == null || nl.getLength() == 0) { // no elga-images, and a soap-fault happened. 
          trans.stl().trace("RetrieveDocumentSetResponse NOT found in body root element.");
          retrieveDocumentSetResponseDoc = _createResponseForSoapFault(documentFactory);
        }
        else {

          // More than one response element is rejected rather than picking one.
          if (nl.getLength() > 1) {
            throw new SException(SExceptionInfoXDS.FoundMultipleRegistryResponseElements,"RetrieveDocumentSetResponse NOT found in body root element.");
          }
          Element tmp = (Element) nl.item(0);
          // All later edits go to the Document returned here, which is also the return value of
          // this method.
          retrieveDocumentSetResponseDoc = XmlCreator.convertDocument(tmp);
        }
      }

      // Checked again on the resulting document so that all three branches above are held to
      // exactly one response element.
      NodeList nl = retrieveDocumentSetResponseDoc.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetResponse");  
      if (nl == null || nl.getLength() == 0) {
        trans.stl().trace("2) RetrieveDocumentSetResponse NOT found in body root element.");
        throw new SException(SExceptionInfoXDS.FoundMultipleRegistryResponseElements,"2) RetrieveDocumentSetResponse NOT found in body root element.");
      }
      if (nl.getLength() > 1) {
        throw new SException(SExceptionInfoXDS.FoundMultipleRegistryResponseElements,"2) RetrieveDocumentSetResponse NOT found in body root element.");
      }
      Element retrieveDocumentSetResponse = (Element) nl.item(0);
      XdsStatusParser status = new XdsStatusParser(retrieveDocumentSetResponse,trans.stl());
      // Example: three instances requested, two found in the cache and the external side fails;
      // the status is set to PartialSuccess and the two cached documents are appended below.
      if (status.failed() && cacheFoundContainerH.size() > 0) {
        _setStatus2Partial(retrieveDocumentSetResponse,trans.stl());
      }
      
      // analyze all received documents and count the document references
      nl = retrieveDocumentSetResponseDoc.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", "DocumentResponse");
      // This first pass runs before cached entries are added, so it counts only documents
      // delivered by the external response.
      int len = nl.getLength();
      for (int i=0;i < len;i++) {
        Element docRsp = (Element) nl.item(i);
        String docid = _getDocumentUniqueId(docRsp);
        if (docid == null || docid.length() < 1) throw new Exception("Can't find Element <DocumentUniqueId in the DocumentResponse Message.");
        NodeList nlref = docRsp.getElementsByTagNameNS("http://www.w3.org/2004/08/xop/include", "Include");
        // Each DocumentResponse must carry exactly one xop Include; none or several both throw.
        if (nlref == null || nlref.getLength() != 1) throw new SException(SExceptionInfoXDS.FoundMultipleRegistryResponseElements,"2) Include NOT found in Document element.");
        Element refIdE = (Element) nlref.item(0);
        String refId = refIdE.getAttribute("href");
        // At least five characters are required, which is the cid: prefix plus one character.
        if (refId == null || refId.length() < 5) throw new Exception("Wrong attribute value for Include.href ["+refId+"] found, must be cid:...");
        refId = refId.substring("cid:".length());
        amountOfRspContainElgaDocument ++;
      }
      trans.stl().debug("Elga-Soap-Rsp-Body contains ["+ amountOfRspContainElgaDocument + "] Document-Refs.");
      // Compared against the number of instances requested externally; any difference, more or
      // fewer, is logged twice, as content and as a warning.
      if (amountOfRspContainElgaDocument != xdsiContainer.size()) {
        trans.stl().addContent(STLLevel.WARN, new STLContentString("Requested ["+xdsiContainer.size()+"] Images from Elga, but got only ["+ amountOfRspContainElgaDocument + "].","less image count"));
        trans.stl().warn("Requested ["+xdsiContainer.size()+"] Images from Elga, but got only ["+ amountOfRspContainElgaDocument + "].");
      }
      
      // add all documents of the cacheFoundContainerH-hashmap, they are already stored in the dicomCache
      trans.stl().debug("Extend soap-response with images already stored in the dicomCache.");
      // One synthetic DocumentResponse is appended per cached instance, built from the
      // ReportInfo's SOP instance UID, home community id and repository UID.
      for (ReportInfo rp:cacheFoundContainerH.values()) {
        _addSopUID(retrieveDocumentSetResponse,rp.sopInstUID,rp.hcid,rp.repuid,trans.stl());
      }
      
      // 1) create mapping refid to sopUID and
      // 2) check that every sopUID in the response was requested.  
      // If JPEG is requested, the mimeType is changed to application/octet-stream (text/html for a supported SR).
      nl = retrieveDocumentSetResponseDoc.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", "DocumentResponse");
      // This second pass also sees the cached entries just added; their href is cid: plus the SOP
      // UID, so hrefMap maps such a UID to itself.
      len = nl.getLength();
      for (int i=0;i < len;i++) {
        Element docRsp = (Element) nl.item(i);
        String docid = _getDocumentUniqueId(docRsp);
        if (docid == null || docid.length() < 1) throw new Exception("Can't find Element <DocumentUniqueId in the DocumentResponse Message.");
        NodeList nlref = docRsp.getElementsByTagNameNS("http://www.w3.org/2004/08/xop/include", "Include");
        if (nlref == null || nlref.getLength() != 1) throw new SException(SExceptionInfoXDS.FoundMultipleRegistryResponseElements,"2) Include NOT found in Document element.");
        Element refIdE = (Element) nlref.item(0);
        String refId = refIdE.getAttribute("href");
        if (refId == null || refId.length() < 5) throw new Exception("Wrong attribute value for Include.href ["+refId+"] found, must be cid:...");
        System.out.println("href:"+refId);
        // The prefix is cut by length without checking its text: cid:1.2.3 becomes 1.2.3.
        refId = refId.substring("cid:".length());
        // Every returned document must be one that was requested externally or found in the cache;
        // any other UID throws and no response is returned.
        if (xdsiContainer.containsKey(docid) || cacheFoundContainerH.containsKey(docid)) {
          if (isJpegRequested) {
            // Only the cache map is consulted, so instances delivered externally have no entry
            // here and always get application/octet-stream.
            ReportInfo info = cacheFoundContainerH.get(docid);
            // A cached SR is rendered as html, every other instance is delivered as octet-stream.
            if (info != null && info.sopClass != null && SrRenderer.isSuportedSr(info.sopClass) ) {
              trans.stl().debug("isJpegRequested and SR set mimeType to text/html");
              _changeMimeType(docRsp,"text/html"); // overwrite mimetype for the document element of the response.
            } 
            else _changeMimeType(docRsp,"application/octet-stream"); // changes mimetype !
          }
          trans.stl().debug("add soapuid ["+docid+"] and hrefID ["+refId+"] to map.");
          // A repeated href overwrites the earlier mapping.
          hrefMap.put(refId,docid);
        }
        else throw new Exception("Response contains an Image ["+docid+"] which was never requested."); 
      }
      trans.stl().debug("hrefMap:"+hrefMap);
      
      trans.stl().debug(
          xdsiContainer.size()+" of elga images requested,"+ 
          " and "+ amountOfRspContainElgaDocument+" Images are part of the RetrieveDocumentSetResponse SoapBody with an href Include. ");
      System.out.println("amountOfRspContainElgaDocument:" +amountOfRspContainElgaDocument+ " xdsiContainer.size():"+xdsiContainer.size()+" refMap.size():"+hrefMap.size());
      
      if (amountOfRspContainElgaDocument != xdsiContainer.size()) trans.stl().warn("Not all elga requested images are part of the elga response.");
      
      // Example: five requested externally and three received gives 3 fetched, 2 failed, plus the
      // size of the cache map as cache count.
      trans.data().storeCachedObject("DOC_retrieve_extern_image_count",amountOfRspContainElgaDocument);
      trans.data().storeCachedObject("DOC_failed_retrieve_image_count",xdsiContainer.size() - amountOfRspContainElgaDocument);
      trans.data().storeCachedObject("DOC_retrieve_cache_image_count",cacheFoundContainerH.size());
      
      return retrieveDocumentSetResponseDoc;
    }
    finally {
      // Closes the part opened at the start even when a check above throws.
      trans.stl().stopActPart();
    }
  }
  
  
  /**
   * Creates an rs:RegistryError element with codeContext "Retrieve failed." and text content [E101].
   */
  private static Element createRegistryError(String code, String severity, String location, Document response) {
    // The location attribute carries the UID of the instance that failed, one element per
    // instance.
    Element RegistryError    = response.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryError");
    RegistryError.setAttribute("codeContext", "Retrieve failed.");
    RegistryError.setAttribute("errorCode", code);
    RegistryError.setAttribute("severity", severity);
    RegistryError.setAttribute("location", location);
    RegistryError.setTextContent("[E101]");
    return RegistryError;
  }

  /**
   * Creates a RetrieveDocumentSetResponse with a RegistryResponse of status Success and no documents.
   */
  public static Document createResponseForEmptyResponse(DocumentBuilderFactory documentFactory) throws DOMException, ParserConfigurationException {
    // Public entry to the empty Success builder for callers outside this class.
    return _createResponseForEmptyResponse(documentFactory);
  }
  private static Document _createResponseForEmptyResponse(DocumentBuilderFactory documentFactory) throws DOMException, ParserConfigurationException {
    // The root is namespace-qualified without a prefix; its only child is a RegistryResponse with
    // status Success and no DocumentResponse, which the caller then extends with cached documents.
    Document retrieveDocumentSetResponse = 
      documentFactory.newDocumentBuilder().getDOMImplementation().
      createDocument("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetResponse", null);
    
    Element root = retrieveDocumentSetResponse.getDocumentElement();
    
    Element RegistryResponse = retrieveDocumentSetResponse.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryResponse");    
    RegistryResponse.setAttribute("status","urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
    root.appendChild(RegistryResponse);
    
    return retrieveDocumentSetResponse;
  }
  
  /**
   * An instance method because it reads xdsiContainer: one RegistryError per instance that had to
   * come from outside, in HashMap iteration order; with an empty container the error list is empty
   * but the status is still Failure.
   */
  private Document  _createResponseForSoapFault(DocumentBuilderFactory documentFactory) throws DOMException, ParserConfigurationException {
    
    Document retrieveDocumentSetResponse = 
      documentFactory.newDocumentBuilder().getDOMImplementation().
      createDocument("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetResponse", null);
    
    Element root = retrieveDocumentSetResponse.getDocumentElement();
    
    Element RegistryResponse = retrieveDocumentSetResponse.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryResponse");    
    RegistryResponse.setAttribute("status","urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");
    root.appendChild(RegistryResponse);
    
    Element RegistryErrorList = retrieveDocumentSetResponse.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryErrorList");      
    RegistryResponse.appendChild(RegistryErrorList);
    
    for (ReportInfo rp:xdsiContainer.values()) {
      RegistryErrorList.appendChild(
          createRegistryError("RetrieveImagingDocumentSetError","urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error",rp.sopInstUID,retrieveDocumentSetResponse));
    }
    
    return retrieveDocumentSetResponse;
  } // createResponseForSoapFault
 
  /**
   * Creates a failed RetrieveDocumentSetResponse with one RegistryError per requested instance.
   */
  public static Document createFailedRespone(XdsRetrieveRqParser parser, DocumentBuilderFactory documentFactory, String reasonCode) throws SException {

    // Unlike _createResponseForSoapFault, this lists every instance of the parsed request, cached
    // or not, with the caller's reason code as errorCode.
    Document retrieveDocumentSetResponse = null;
    try {
      retrieveDocumentSetResponse = 
        documentFactory.newDocumentBuilder().getDOMImplementation().
        createDocument("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetResponse", null);

      Element root = retrieveDocumentSetResponse.getDocumentElement();

      Element RegistryResponse = retrieveDocumentSetResponse.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryResponse");    
      RegistryResponse.setAttribute("status","urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");
      root.appendChild(RegistryResponse);


      Element RegistryErrorList = retrieveDocumentSetResponse.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryErrorList");      
      RegistryResponse.appendChild(RegistryErrorList);
      
      List<XdsIStudyItem> studies = parser.studies();
      // Walks study, series, instance in parser order, so the errors come out in request order.
      for(XdsIStudyItem study:studies) {
        for(XdsISeriesItem series:study.series()) {
          for (XdsRetrieveItem item:series.items()) {
            RegistryErrorList.appendChild(
                createRegistryError(reasonCode,"urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error",item.docUid(),retrieveDocumentSetResponse));
          }
        } 
      }
      return retrieveDocumentSetResponse;
    }
    catch (Exception e) {
      // Any failure while building, including a parser configuration error, becomes one
      // SoapProcessingFailed SException.
      throw new SException(SExceptionInfoSoap.SoapProcessingFailed,"can't create failed response." ,"createFailedRespone");
    }
  } // createFailedRespone
  
  
  /**
   * Requires exactly one RegistryResponse at any depth under the given element; its status
   * attribute is overwritten with the PartialSuccess URN and any error list inside it stays.
   */
  private  void _setStatus2Partial(Element retrieveDocumentSetResponse,STL stl) throws SException 
  {
    NodeList nl = retrieveDocumentSetResponse.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryResponse");  
    if (nl == null || nl.getLength() == 0) {
      stl.trace("XdsStatusParser - status NOT found in body root element and also no RegistryResponse found");
      throw new SException(SExceptionInfoXDS.FoundMultipleRegistryResponseElements,"XdsStatusParser - status NOT found in body root element and also no RegistryResponse found");
    }
    if (nl.getLength() > 1) {
      throw new SException(SExceptionInfoXDS.FoundMultipleRegistryResponseElements,stl.getActPart().getIdent().toString());
    }
    Element retrieveDocumentSetError= (Element) nl.item(0);
    retrieveDocumentSetError.setAttribute("status","urn:ihe:iti:2007:ResponseStatusType:PartialSuccess");
  } // setStatus2Partial
   
  /**
   * Builds a DocumentResponse with children HomeCommunityId, RepositoryUniqueId, DocumentUniqueId,
   * mimeType and Document in that order and appends it as the last child of the response element.
   */
  private void _addSopUID(Element retrieveDocumentSetResponse,String sopUID, String hcID, String repoUID, STL stl) throws SException {

    Document retrieveDocumentSetResponseDoc = retrieveDocumentSetResponse.getOwnerDocument();

    Element documentResponse = retrieveDocumentSetResponseDoc.createElementNS("urn:ihe:iti:xds-b:2007","DocumentResponse");
    Element homeCommunityId = retrieveDocumentSetResponseDoc.createElementNS("urn:ihe:iti:xds-b:2007","HomeCommunityId"); 
    Element repositoryUniqueId = retrieveDocumentSetResponseDoc.createElementNS("urn:ihe:iti:xds-b:2007","RepositoryUniqueId"); 
    Element documentUniqueId = retrieveDocumentSetResponseDoc.createElementNS("urn:ihe:iti:xds-b:2007","DocumentUniqueId");    
    Element mimeType = retrieveDocumentSetResponseDoc.createElementNS("urn:ihe:iti:xds-b:2007","mimeType");    
    Element attachE = retrieveDocumentSetResponseDoc.createElementNS("urn:ihe:iti:xds-b:2007","Document");    
    // Both the Document id and the Include href use the SOP UID, so the second pass in
    // extendRspWithCacheSopUIDs maps the href back to the same UID.
    attachE.setAttribute("id", sopUID);
    Element includeE = retrieveDocumentSetResponseDoc.createElementNS("http://www.w3.org/2004/08/xop/include", "Include"); 
    attachE.appendChild(includeE);
    includeE.setAttribute("href","cid:"+sopUID);
    
    documentResponse.appendChild(homeCommunityId);
    documentResponse.appendChild(repositoryUniqueId);
    documentResponse.appendChild(documentUniqueId);
    documentResponse.appendChild(mimeType);

    documentResponse.appendChild(attachE);
    homeCommunityId.setTextContent(hcID);
    repositoryUniqueId.setTextContent(repoUID);
    documentUniqueId.setTextContent(sopUID);
    // application/dicom is only the starting value; extendRspWithCacheSopUIDs overwrites it when
    // JPEG is requested.
    mimeType.setTextContent("application/dicom");
     
    retrieveDocumentSetResponse.appendChild(documentResponse);
    
  } // addSopUID
  
  // ----------------------------------------------------------------------------------------
  //  create the retrieve request
  // ----------------------------------------------------------------------------------------
  
   private static String _xmlEscape(String value) {
     if (value == null) return null;
     // Escapes the five XML special characters for use in attribute values and text, e.g. a&b
     // becomes a&amp;b; null is returned as null.
     StringBuilder sb = new StringBuilder(value.length());
     for (int i = 0; i < value.length(); i++) {
       char c = value.charAt(i);
       switch (c) {
         case '&': sb.append("&amp;"); break;
         case '<': sb.append("&lt;"); break;
         case '>': sb.append("&gt;"); break;
         case '"': sb.append("&quot;"); break;
         case '\'': sb.append("&apos;"); break;
         default: sb.append(c);
       }
     }
     return sb.toString();
   }

   /**
    * An inner string shorter than five characters means no series was written, so the study
    * element is left out entirely.
    */
   private static void _createStudy(StringBuffer sb, String styUID, String serSB) {
    if (serSB == null || serSB.length() < 5 ) return; 
    String mess = 
      "<iherad:StudyRequest studyInstanceUID=\""+_xmlEscape(styUID)+"\">\n" +
        serSB +
      "</iherad:StudyRequest>\n";
    sb.append(mess);
    
   }
   /**
    * Skipped under the same rule as _createStudy, so a series whose instances were all cached
    * leaves no trace in the request.
    */
   private static void _createSeries(StringBuffer sb, String serUID, String instaSB) {
     if (instaSB == null || instaSB.length() < 5 ) return; 
     String mess = 
       "<iherad:SeriesRequest seriesInstanceUID=\""+_xmlEscape(serUID)+"\">\n" +
         instaSB + 
       "</iherad:SeriesRequest>\n";
     sb.append(mess);
     
    }
   
   /**
    * The HomeCommunityId element is written only when hcId is non-null; the repository and
    * document UIDs are always written.
    */
   private static void _createInstance(StringBuffer instSB,String repUid, String hcId,String sopUID) {
     String mess = 
       "  <ihe:DocumentRequest>\n" +
        ( hcId != null ? "    <ihe:HomeCommunityId>"+_xmlEscape(hcId)+"</ihe:HomeCommunityId>\n" : "") +       
       "    <ihe:RepositoryUniqueId>"+_xmlEscape(repUid)+"</ihe:RepositoryUniqueId>\n" +
       "    <ihe:DocumentUniqueId>"+_xmlEscape(sopUID)+"</ihe:DocumentUniqueId>\n" +
       "  </ihe:DocumentRequest>\n";
     
     instSB.append(mess);
   }
   
   /**
    * Builds a request for a single instance with the same study, series, instance nesting and
    * transfer syntax list that _diff uses.
    */
   public static String createRetrieveRequest(String styUID, String serUID, 
       String repUid, String hcId, String sopUID,List<String> trxL)  
    {
     StringBuffer instSB = new StringBuffer();
     StringBuffer serSB = new StringBuffer();
     StringBuffer request = new StringBuffer();
     _createInstance(instSB,repUid,hcId,sopUID);
     _createSeries(serSB,serUID,instSB.toString());
     _createStudy(request,styUID,serSB.toString());
     StringBuffer sbtrx = new StringBuffer();
     for (int i=0;i < trxL.size();i++) {
       sbtrx.append("   <iherad:TransferSyntaxUID>"+trxL.get(i)+"</iherad:TransferSyntaxUID>\n");
     } 
     String xdsiRetrieveRequest = 
       "<iherad:RetrieveImagingDocumentSetRequest xmlns:ihe=\"urn:ihe:iti:xds-b:2007\" xmlns:iherad=\"urn:ihe:rad:xdsi-b:2009\">\n" + request.toString() + 
         "<iherad:TransferSyntaxUIDList>\n" +
         sbtrx +
         "</iherad:TransferSyntaxUIDList>\n" +
         "</iherad:RetrieveImagingDocumentSetRequest>\n";
     return xdsiRetrieveRequest; 
   } // createRetrieveRequest
   
   /**
    * Requests every item of the series without consulting the cache; an empty series is dropped by
    * _createSeries, leaving only the TransferSyntaxUIDList in the request.
    */
   public static String createSeriesRetrieveRequest(String styUID, XdsISeriesItem series, List<String> trxL, STL stl)  
    {
     StringBuffer instSB = new StringBuffer();
     StringBuffer serSB = new StringBuffer();
     StringBuffer request = new StringBuffer();
     int cnt = 0;
     for (XdsRetrieveItem item:series.items()) {
       _createInstance(instSB,item.repoUid(),item.hcID(),item.docUid());
       cnt ++;
     }
     _createSeries(serSB,series.seriesInstanceUID(),instSB.toString());
     _createStudy(request,styUID,serSB.toString());
     StringBuffer sbtrx = new StringBuffer();
     for (int i=0;i < trxL.size();i++) {
       sbtrx.append("   <iherad:TransferSyntaxUID>"+trxL.get(i)+"</iherad:TransferSyntaxUID>\n");
     } 
     String xdsiRetrieveRequest = 
       "<iherad:RetrieveImagingDocumentSetRequest xmlns:ihe=\"urn:ihe:iti:xds-b:2007\" xmlns:iherad=\"urn:ihe:rad:xdsi-b:2009\">\n" + request.toString() + 
         "<iherad:TransferSyntaxUIDList>\n" +
         sbtrx +
         "</iherad:TransferSyntaxUIDList>\n" +
         "</iherad:RetrieveImagingDocumentSetRequest>\n";
     // cnt is the number of DocumentRequest elements written.
     stl.info("Retrieve Series ["+series.seriesInstanceUID()+"] with ["+cnt+"] images.");
     return xdsiRetrieveRequest; 
   } // createSeriesRetrieveRequest
   
   /**
    * Requests exactly the given instances under one series UID; an empty list yields a request
    * with no StudyRequest.
    */
   public static String createNImageRetrieveRequest(String styUID, String seriesUID, List<XdsRetrieveItem> intsancesA,List<String> trxL, STL stl)  
   {
    StringBuffer instSB = new StringBuffer();
    StringBuffer serSB = new StringBuffer();
    StringBuffer request = new StringBuffer();
    int cnt = 0;
    for (XdsRetrieveItem item:intsancesA) {
      _createInstance(instSB,item.repoUid(),item.hcID(),item.docUid());
      cnt ++;
    }
    _createSeries(serSB,seriesUID,instSB.toString());
    _createStudy(request,styUID,serSB.toString());
    StringBuffer sbtrx = new StringBuffer();
    for (int i=0;i < trxL.size();i++) {
      sbtrx.append("   <iherad:TransferSyntaxUID>"+trxL.get(i)+"</iherad:TransferSyntaxUID>\n");
    } 
    String xdsiRetrieveRequest = 
      "<iherad:RetrieveImagingDocumentSetRequest xmlns:ihe=\"urn:ihe:iti:xds-b:2007\" xmlns:iherad=\"urn:ihe:rad:xdsi-b:2009\">\n" + request.toString() + 
        "<iherad:TransferSyntaxUIDList>\n" +
        sbtrx +
        "</iherad:TransferSyntaxUIDList>\n" +
        "</iherad:RetrieveImagingDocumentSetRequest>\n";
    // The log line counts the instances passed in, using the series wording of
    // createSeriesRetrieveRequest.
    stl.info("Retrieve Series ["+seriesUID+"] with ["+cnt+"] images.");
    return xdsiRetrieveRequest; 
   } // createNImageRetrieveRequest
   
}
