/*
 * Gives one XDS SOAP transaction its parsers, its action tests and its outbound registry,
 * repository and PIX calls. Parsers for the request and response bodies are built lazily and
 * cached in fields, and each is reused only while the body root element it was built from is still
 * the same object. The SOAP action string is sorted into query, notify, remove, retrieve or submit
 * by substring tests, and the rq/rspParserForAction methods use those tests to pick a parser. The
 * remaining helpers query or update a registry through XdsB12Endpoint, resolve patient IDs through
 * PIX, and collect home community IDs from a submit request, reporting failures as SException.
 */
package com.lanbelor.xds.transaction;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.domain.Domains;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoEnforce;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Client;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.generalpurpose.utils.hl7.PatID;
import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.susi.hl7.client.PixQueryRsp;
import com.lanbelor.susi.hl7.client.PixV3ClientResource;
import com.lanbelor.susi.security.transaction.SusiSoapSecurityTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.DocumentResponse;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.parser.XdsDeleteRqParser;
import com.lanbelor.xds.parser.XdsParser;
import com.lanbelor.xds.parser.XdsQueryRqParser;
import com.lanbelor.xds.parser.XdsQueryRspParser;
import com.lanbelor.xds.parser.XdsRemoveDocumentsRqParser;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.XdsRetrieveRspParser;
import com.lanbelor.xds.parser.XdsStatusParser;
import com.lanbelor.xds.parser.XdsSubmitRqParser;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.stored.XdsQualifiedQuery;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.DocumentEntryPatientId;
import com.lanbelor.xds.query.stored.parameter.StoredQueryArgument;
import com.lanbelor.xds.service.XdsService;
import com.lanbelor.xds.source.io.XdsUpdateRequest;
import com.lanbelor.xds.source.metadata.MetadataUpdateCreator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Transaction instance whose cached parsers all belong to the current SOAP exchange held in
 * data(); the same instance serves both the request and the response phase.
 */
public final class XdsTransactionInstance extends SusiSoapSecurityTransactionInstance
{
  /**
   * Each parser field stays null until its accessor first runs, and is replaced whenever the
   * matching body root element is no longer the object the parser holds.
   */
  private XdsQueryRspParser queryRspParser = null;
  private XdsQueryRqParser queryRqParser = null;
  private XdsSubmitRqParser submitRqParser = null;
  private XdsStatusParser submitRspParser = null;
  private XdsRetrieveRqParser retrieveRqParser = null;
  private XdsDeleteRqParser deleteRqParser = null;
  private XdsRemoveDocumentsRqParser removeDocRqParser = null;
  private XdsRetrieveRspParser retrieveRspParser = null;

  /**
   * Parses the request body as a query response. It is used for notify actions in both the request
   * and the response direction.
   */
  private XdsQueryRspParser dsubRqParser = null;


  public XdsTransactionInstance(SusiTransactionData _data, SusiTransaction _trans, STL _stl, SusiService _susiSvc) throws SException
  {
    super(_data, _trans, _stl, _susiSvc);
  }

  public XdsService serviceXds()
  {
    return (XdsService)super.service();
  }

  public XdsRemoveDocumentsRqParser removeDocRequestParser() throws SException
  {
    // Reuse is decided by object identity of the root element, so replacing the request body in
    // data() forces a rebuild on the next call.
    if (newParserRequired(removeDocRqParser, data().soapRqBodyRootElem(), stl()))
      this.removeDocRqParser = new XdsRemoveDocumentsRqParser(data().soapRqBodyRootElem(), stl());

    return this.removeDocRqParser;
  }

  public XdsDeleteRqParser deleteRequestParser() throws SException
  {
    if (newParserRequired(deleteRqParser, data().soapRqBodyRootElem(), stl()))
      this.deleteRqParser = new XdsDeleteRqParser(data().soapRqBodyRootElem(), stl());

    return this.deleteRqParser;
  }

  public XdsRetrieveRqParser retrieveRequestParser() throws SException
  {
    if (newParserRequired(retrieveRqParser, data().soapRqBodyRootElem(), stl()))
      this.retrieveRqParser = new XdsRetrieveRqParser(data().soapRqBodyRootElem(), stl());
    return this.retrieveRqParser;
  }

  public XdsRetrieveRspParser retrieveResponseParser() throws SException
  {
    if (newParserRequired(retrieveRspParser, data().soapRspBodyRootElem(), stl()))
      this.retrieveRspParser = new XdsRetrieveRspParser(data().soapRspBodyRootElem(), stl());
    return this.retrieveRspParser;
  }

  public XdsQueryRqParser queryRequestParser() throws SException
  {
    // The factory method is used here instead of the constructor, so parse failures other than
    // SException become UnableToParseXDSQueryRq.
    if (newParserRequired(queryRqParser, data().soapRqBodyRootElem(), stl()))
      this.queryRqParser = newQueryRequestParser(data().soapRqBodyRootElem());

    return this.queryRqParser;
  }

  public XdsQueryRspParser dsubQueryResponseParser() throws SException
  {
    // Built from the request body even though it is a query response parser.
    if (newParserRequired(dsubRqParser, data().soapRqBodyRootElem(), stl()))
      this.dsubRqParser = newQueryRspParser(data().soapRqBodyRootElem());

    return this.dsubRqParser;
  }

  public XdsQueryRspParser queryResponseParser() throws SException
  {
    if (newParserRequired(queryRspParser, data().soapRspBodyRootElem(), stl()))
      this.queryRspParser = newQueryRspParser(data().soapRspBodyRootElem());

    return this.queryRspParser;
  }
  
  public XdsSubmitRqParser submitRequestParser() throws SException
  {
    if (newParserRequired(submitRqParser, data().soapRqBodyRootElem(), stl()))
      this.submitRqParser = newSubmitRqParser(data().soapRqBodyRootElem());

    return this.submitRqParser;
  }
  
  

  public XdsStatusParser submitResponseParser() throws SException
  {
    // The supplier overload is used because this parser's root is read through getBodyRootElement.
    // A null supplier, when no parser exists yet, makes newParserRequired return true.
    if (newParserRequired(submitRspParser, submitRspParser != null ? submitRspParser::getBodyRootElement : null, data().soapRspBodyRootElem(), stl()))
      this.submitRspParser = new XdsStatusParser(data().soapRspBodyRootElem(), stl());

    return this.submitRspParser;
  }
  
  /**
   * Creates a parser without caching it. An SException passes through with its own info, and any
   * other exception becomes UnableToParseXDSQueryRsp with the hierarchy info attached.
   */
  public XdsQueryRspParser newQueryRspParser(Element body) throws SException
  { 
    try
    {
      return new XdsQueryRspParser(body, stl());
    }
    catch (Exception e)
    {
      if(e instanceof SException)
        throw (SException) e;
      else
        throw new SException(SExceptionInfoXDS.UnableToParseXDSQueryRsp, e.getMessage(), transaction().buildCfgHierarchyInfo(), e);
    }
  }
  
  /**
   * Always rebuilds, even when the root element is unchanged, so later retrieveRequestParser calls
   * find a parser tied to the current body; constructor exceptions are not wrapped here.
   */
  public void renewRetrieveRequestParser() throws SException
  {
    this.retrieveRqParser = new XdsRetrieveRqParser(data().soapRqBodyRootElem(), stl());
  }

  /**
   * Same as submitRequestParser but without the identity check, so the request body is always
   * parsed again.
   */
  public void renewSubmitRqParser() throws SException
  {
    try
    {
      this.submitRqParser = newSubmitRqParser(data().soapRqBodyRootElem());  
    }
    catch (Exception e)
    {
      if(e instanceof SException)
        throw (SException) e;
      else
        throw new SException(SExceptionInfoXDS.UnableToParseXdsSubmitRq, e.getMessage(), transaction().buildCfgHierarchyInfo(), e);
    }
  }  
  
  public XdsSubmitRqParser newSubmitRqParser(Element body) throws SException
  {
    try
    {
      return new XdsSubmitRqParser(body, stl());
    }
    catch (Exception e)
    {  
      if(e instanceof SException)
        throw (SException) e;
      else
        throw new SException(SExceptionInfoXDS.UnableToParseXdsSubmitRq, e.getMessage(), transaction().buildCfgHierarchyInfo(), e);
    }
  }
  
  public XdsQueryRqParser newQueryRequestParser(Element body) throws SException
  {
    try
    {
      return new XdsQueryRqParser(body, stl());
    }
    catch (Exception e)
    {
      if(e instanceof SException)
        throw (SException) e;
      else
        throw new SException(SExceptionInfoXDS.UnableToParseXDSQueryRq, e.getMessage(), transaction().buildCfgHierarchyInfo(), e);
    }
  }
  
  /**
   * The order of the tests decides the parser for actions that match several of them: an action
   * containing "Query" and "Retrieve" gets the query parser. Any action matching none of the
   * tests, including unknown ones, falls through to the submit request parser.
   */
  public XdsParser rqParserForAction() throws SException
  {
    if (isQueryAction())
    {
      stl().trace("rqParserForAction - return queryRequestParser");
      return queryRequestParser();
    }
    else if (isDsubNotifyAction())
    {
      stl().trace("isDsubNotifyAction rqParserForAction - return dsubQueryResponseParser");
      return dsubQueryResponseParser();
    }    
    else if (isRemoveDocumentAction())
    {
      stl().trace("isRemoveDocumentAction rqParserForAction - return removeDocRqParser");
      return removeDocRequestParser();
    }
    else if (isRetrieveAction())
    {
      stl().trace("rqParserForAction - return retrieveRequestParser");
      return retrieveRequestParser();
    }
    else
    {
      stl().trace("rqParserForAction - return submitRequestParser");
      return submitRequestParser();
    }
  }

  /**
   * No branch exists for RemoveDocuments, so that action reaches the final branch and gets the
   * status parser over the response body, like every other non-query, non-notify, non-retrieve
   * action.
   */
  public Object rspParserForAction() throws SException
  {
    if (isQueryAction())
    {
      stl().trace("rspParserForAction - return queryResponseParser");
      return queryResponseParser();
    }
    else if (isDsubNotifyAction())
    {
      stl().trace("isDsubNotifyAction rspParserForAction - return dsubQueryResponseParser");
      return dsubQueryResponseParser();
    }
    else if (isRetrieveAction())
    {
      stl().trace("rspParserForAction - return retrieveResponseParser");
      return retrieveResponseParser();
    }
    else
    {
      stl().trace("rspParserForAction - return submitRequestParser");
      return submitResponseParser();
    }
  }

  /**
   * Matches by substring, so "urn:ihe:iti:2007:RegistryStoredQuery" and any action ending in
   * "Fetch" count as queries, and subscribe requests are grouped with them too.
   */
  public boolean isQueryAction()
  {
    return data().soapActionRqStr().contains("Query") ||
           data().soapActionRqStr().endsWith("Fetch") ||
           data().soapActionRqStr().contains("Find") ||
           data().soapActionRqStr().contains("SubscribeRequest");
  }
  
  public boolean isRetrieveAction()
  { 
    return data().soapActionRqStr().contains("Retrieve");
  }

  /**
   * Exact match, unlike the substring tests around it.
   */
  public boolean isRemoveDocumentAction()
  {
    return data().soapActionRqStr().equals("urn:ihe:iti:2017:RemoveDocuments");
  }
  
  public boolean isImagingAction()
  {
    return data().soapActionRqStr().contains("Imaging");
  }

  public boolean isDsubNotifyAction()
  {
    return data().soapActionRqStr().contains("NotificationConsumer/Notify");
  }

  /**
   * Any action that passes this test also passes isQueryAction, since it contains "Query".
   */
  public boolean isPharmacyQueryAction()
  {
    return data().soapActionRqStr().endsWith("QueryPharmacyDocuments"); 
  }
  
  /**
   * indexOf != -1 is a substring test. Notify actions also pass here, so callers that check
   * isDsubNotifyAction need to do so before this test.
   */
  public boolean isSubmitAction()
  {
    return data().soapActionRqStr().indexOf("Register") != -1 ||
    data().soapActionRqStr().indexOf("Update") != -1 ||
    data().soapActionRqStr().indexOf("Delete") != -1 ||
    data().soapActionRqStr().indexOf("CrossGatewayDocumentProvide") != -1 ||
    data().soapActionRqStr().indexOf("NotificationConsumer/Notify") != -1;
  }
  
  /**
   * Exact match for provide-and-register; other actions containing "ProvideAndRegister" do not
   * pass.
   */
  public boolean isSubmitWithAttachment()
  {
    return data().soapActionRqStr().equals("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b");
  }

  public boolean isUpdateAction()
  {
    return data().soapActionRqStr().indexOf("Update") != -1;
  }

  public boolean isDeleteAction()
  {
    return data().soapActionRqStr().indexOf("Delete") != -1;
  }
  
  /**
   * Decided from the request action alone. For example, an action containing "RetrieveDocumentSet"
   * requires multipart, while "RegistryStoredQuery" requires simple SOAP.
   */
  public boolean shouldBeMultiplartTransaction()
  {
    return data().soapActionRqStr().contains("Retrieve") ||
           data().soapActionRqStr().contains("ProvideAndRegister") ||  
           data().soapActionRqStr().contains("CrossGatewayDocumentProvide") ||
           data().soapActionRqStr().contains("CrossGatewayFetch");
  }

  /**
   * Compares the expected packaging with the received request's actual packaging. Each mismatch
   * direction gets its own exception code, and a matching request only logs.
   */
  public void checkMultipartVsSimpleSoap4Rq() throws SException
  {

    boolean shouldBeMTOM = this.shouldBeMultiplartTransaction();
    boolean isMTOM = this.isMultiplartRequest();

    if (shouldBeMTOM && !isMTOM)
      throw new SException(SExceptionInfoXDS.SimpleSoapRqReceivedButShouldBeMultipart, data().soapActionRqStr() + " must be a multipart SOAP message but is a simple SOAP", transaction().buildCfgHierarchyInfo());

    if (!shouldBeMTOM && isMTOM)
      throw new SException(SExceptionInfoXDS.MultipartSoapRqReceivedButShouldBeSimpleSoap, data().soapActionRqStr() + " must be a simple SOAP message but is a multipart SOAP", transaction().buildCfgHierarchyInfo());

    stl().debug("checkMultipartVsSimpleSoap4Rq - shouldBeMTOM and isMTOM are '" + isMTOM + "' for transaction " + data().soapActionRqStr());
  }


  /**
   * Applies the expectation derived from the request action to the given message, which lets a
   * response be checked against the action of its request.
   */
  public void checkMultipartVsSimpleSoap(SOAPMessage soap) throws SException {
    boolean shouldBeMTOM = this.shouldBeMultiplartTransaction();
    boolean isMultipart = isMultipartSoap(soap);

    if (shouldBeMTOM && !isMultipart)
      throw new SException(SExceptionInfoXDS.SimpleSoapRspReceivedButShouldBeMultipart, data().soapActionRqStr() + " must be a multipart message but is a simple SOAP", transaction().buildCfgHierarchyInfo());

    if (!shouldBeMTOM && isMultipart)
      throw new SException(SExceptionInfoXDS.MultipartSoapRspReceivedButShouldBeSimpleSoap, data().soapActionRqStr() + " must be a simple SOAP message but is a multipart SOAP", transaction().buildCfgHierarchyInfo());
  }

  /**
   * Returns a parser only in the phase where its body exists: a query response parser in the
   * response phase, or a submit request parser otherwise. Null means the wrong phase; actions that
   * are neither query nor submit, such as retrieve, throw UnsupportedAction.
   */
  public XdsSubmitRqQueryRspParser queryRspOrSubmitRqParser() throws SException
  {
    XdsSubmitRqQueryRspParser parser = null;

    if (this.isQueryAction())
    {
      // The parser is built and cached before the phase check, so parse errors surface even when
      // null is returned.
      parser = this.queryResponseParser();

      // query response parser is only usable in the response phase
      if (isRequestPhase())
      {
        stl().alert("queryResponseParser is only supported in response phase :" + transaction().buildCfgHierarchyInfo());
        return null;
      }
    }
    else if (this.isSubmitAction())
    {
      parser = this.submitRequestParser();

      // submit request parser is only usable in the request phase
      if (isResponsePhase())
      {
        stl().alert("submitRequestParser is only supported in response phase :" + transaction().buildCfgHierarchyInfo());
        return null;
      }
    }
    else
      throw new SException(SExceptionInfoXDS.UnsupportedAction, data().soapActionRqStr() + " for XdsMetadataCacheHandler", transaction().buildCfgHierarchyInfo());

    return parser;
  }

  /**
   * Parses a CX-formatted patient ID. Any failure becomes NOValidCXPatID carrying the raw string
   * and this instance's location.
   */
  public PatIdImpl toPID(String cx) throws SException
  {
    try
    { return new PatIdImpl(cx); }
    catch (Exception e)
    { throw new SException(SExceptionInfoXDS.NOValidCXPatID, cx, this.location(), e); }
  }


  /**
   * Converts back to CX; failures report pid.toString(), so pid must not be null.
   */
  public String toPIDCX(PatID pid) throws SException
  {
    try
    { return pid.getXdsCX(); }
    catch (Exception e)
    { throw new SException(SExceptionInfoXDS.NOValidCXPatID, pid.toString(), location(), e); }
  }


  /**
   * Queries PIX (cached or fresh, as cachedResult says) and picks the patient ID in one of the
   * insertable domains. With cachedResult set, the PIX response is stored under a key built from
   * the endpoint and the resolved ID.
   */
  public PatID query4InsertableIDInPix(SusiTransactionInstance trans, PatID patID, Domains insertableDomains, boolean errorIfNF, boolean errorIfPatientNotInPIX, Element[] assertion, boolean cachedResult) throws SException
  {
    PixV3ClientResource pixClient = this.serviceXds().pixClientResourceNN();
    PixQueryRsp rsp = pixClient.queryCachedPix(patID, cachedResult, trans);
    PatID pid = null;
    try
    {
      pid = pixClient.getInsertableID(trans, rsp, patID, insertableDomains, errorIfNF, errorIfPatientNotInPIX);
    }
    catch (SException e)
    {
      // The error is matched by code, not by class. PatientNotFoundInPIX becomes the XDS
      // UnknownPatientId error; every other SException propagates unchanged.
      if (e.getInfo().getCode().equals(SExceptionInfoHl7V3Client.PatientNotFoundInPIX.getCode()) )
        throw new SException(SExceptionInfoXDS.IHE_XDSUnknownPatientId, e.getMessage(), actHandlerExecuted().buildCfgHierarchyInfo(), e);
      else
        throw e;
    }

    if (cachedResult)
    {
      // The key uses the resolved insertable ID, not the ID passed in, for example "PixQ-" +
      // endpoint + "-" + CX of the returned pid.
      String  key = "PixQ-"+pixClient.getWSE().toString() + "-" + toPIDCX(pid);
      data().storeCachedObject(key, rsp);
    }
    return pid;
  }

  /**
   * Runs one stored query restricted to Approved entries and returns a checked, uncached response
   * parser. A non-null refIDList selects the reference-ID query; null selects the by-patient query
   * with the same code filters.
   */
  public XdsQueryRspParser xqDocsApproved(WSE wse, String pid, CodeQueryParameter classCode, CodeQueryParameter typeCode, CodeQueryParameter eventCode, String refIDList) throws SException
  {
    stl().debug("xqDocsApproved used " + wse.toString() + " - " + wse.cfgKey());

    XdsB12Endpoint endpoint = new XdsB12Endpoint(wse, assertionElements4WSE(wse));
    XdsQualifiedQuery query = new XdsQualifiedQuery(endpoint, stl());
    XdsAuditParameter ap = new XdsAuditParameter("SpiritXdsTransaction", "SpiritXdsTransaction", "SpiritXdsTransaction", pid);

    SOAPMessage soapRsp = null;

    if (refIDList != null)
    {
      stl().debug("xqDocsApproved findByReferenceIDList query for existing approved document with patID '" + pid +
          "' and refID :" + refIDList +
          " and classCode :" + (classCode != null ? classCode : null) +
          ", typeCode :" + (typeCode != null ? typeCode : null) +
          ", eventCode :" + (eventCode != null ? eventCode : null));

      // The whole refIDList string is sent as a single array element and is not split into
      // separate IDs.
      soapRsp = query.findDocumentsByReferenceIdUnparsed(ap,
                                                         pid,
                                                         new StoredQueryArgument(null,
                                                                                 new String[]
                                                                                         { refIDList }),
                                                         classCode,
                                                         typeCode,
                                                         null,
                                                         null,
                                                         null,
                                                         null,
                                                         null,
                                                         eventCode,
                                                         null,
                                                         null,
                                                         null,
                                                         new String[]
                                                                 { "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" },
                                                                 null,
                                                                 null,
                                                                 null);
    }
    else
    {
      stl().debug("xqDocsApproved findDocuments query for existing approved document with patID '" + pid +
          "' and classCode :" + (classCode != null ? classCode : null) +
          ", typeCode :" + (typeCode != null ? typeCode : null) +
          ", eventCode :" + (eventCode != null ? eventCode : null));

      soapRsp = query.getDocumentsForPatientUnparsed(ap,
                                                     new DocumentEntryPatientId(pid),
                                                     classCode,
                                                     typeCode,
                                                     null,
                                                     null,
                                                     null,
                                                     null,
                                                     null,
                                                     eventCode,
                                                     null,
                                                     null,
                                                     null,
                                                     new String[]
                                                             { "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" },
                                                             null,
                                                             null,
                                                             null);
    }

    // The response body is parsed through newQueryRspParser, so parse failures become
    // UnableToParseXDSQueryRsp.
    XdsQueryRspParser p = this.newQueryRspParser(data().soapBody(soapRsp));

    // Registry-level errors in the response are raised here, so a returned parser always holds a
    // response that passed this check.
    p.checkQueryRsp(stl(), actHandlerExecuted().buildCfgHierarchyInfo());
    return p;
  }

  /**
   * Sends one metadata update that deprecates all given entries, identified by their entry IDs,
   * and throws when the registry reports failure. An empty list still sends a request with an
   * empty ID array.
   */
  public void xDeprecateDocs(WSE wse, List<XdsDoc> docs, SubmissionSetMetadata ssm) throws SException
  {
    stl().debug("xDeprecateDocs used " + wse.toString() + " - " + wse.cfgKey() + " docs.size :" + docs.size()  );

    XdsUpdateRequest xdsUpdater = new XdsUpdateRequest();
    MetadataUpdateCreator mduc = new MetadataUpdateCreator();

    String[] docsUUids = new String[docs.size()];

    // Each getId() value is cast to String, so an ID of any other type fails with
    // ClassCastException, which the catch below does not cover.
    for (int i=0; i<docs.size();i++)
      docsUUids[i] = (String) docs.get(i).getId().value();

    XdsStatusParser status = null;

    try
    {
      Document iti57 = mduc.createDeprecateDocuments(docsUUids, ssm);
      XdsB12Endpoint endpoint = new XdsB12Endpoint(wse, assertionElements4WSE(wse));
      SOAPMessage soapRsp = xdsUpdater.updateDocumentSet(iti57, endpoint, stl());
      // Any exception while building, sending or parsing the request is wrapped as
      // DeleteDocumentException unless it already is an SException.
      status = new XdsStatusParser(data().soapBody(soapRsp), stl());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      if(e instanceof SException)
        throw (SException) e;
      else
        throw new SException(SExceptionInfoXDS.DeleteDocumentException, e.getMessage(), transaction().buildCfgHierarchyInfo(), e);
    }

    // When the registry reports failure, its first registry error is rethrown as an SException; if
    // it sent none, the status text is wrapped as DeleteDocumentException.
    if (!status.success())
    {
      if ((status).registryErrors().size() > 0)
        throw (SException)status.registryErrors().get(0);
      else
        throw new SException(SExceptionInfoXDS.DeleteDocumentException, status.toString(), transaction().buildCfgHierarchyInfo());
    }
  }


  /**
   * Retrieves one document's content through a registry endpoint built from wse. Unique ID and
   * repository ID are read with the flag true, while the home community ID is read with false and
   * may be absent.
   */
  public InputStream xRetrieveDoc(WSE wse, XdsDoc doc) throws SException
  {
    stl().debug("xRetrieveDoc used " + wse.toString() + " - " + wse.cfgKey() + " doc :"+ XdsDoc.T_UniqueID.read(doc, true).value() );

    XdsB12Endpoint endpoint = new XdsB12Endpoint(wse, assertionElements4WSE(wse));

    XdsQualifiedQuery query = new XdsQualifiedQuery(endpoint, stl());

    DocumentItem item = new DocumentItem((String) doc.getId().value());
    item.setUniqueID((String) XdsDoc.T_UniqueID.read(doc, true).value());
    item.setRepositoryUniqueID((String) XdsDoc.T_RepositoryUniqueId.read(doc, true).value());
    XdsValueString home = XdsDoc.T_Home.read(doc, false);
    // A missing home community leaves it null on the item instead of failing.
    item.setHomeCommunityID(home != null ? (String)home.value() : null);
    DocumentResponse docRsp = query.retrieveDocument(item);
    return docRsp.getDocumentStream();		
  }


  /**
   * Picks the access-denied error from the same action tests. A submit whose request has an
   * UpdateAvailabilityStatus association gets the status-update error; actions matching no test
   * get AccessViolation.
   */
  public SExceptionInfo getExternalAcsDenyErrorForAction() throws SException
  {
    if( isQueryAction() ) 
    {
      return SExceptionInfoXDS.DocumentQueryDenied; 
    }
    else if( isRetrieveAction() ) 
    {
      return SExceptionInfoXDS.DocumentRetrieveDenied;
    }
    else if( isSubmitAction() ) 
    {
      // Parses and caches the submit request parser as a side effect.
      if( submitRequestParser().assocRelationTypeExists("UpdateAvailabilityStatus") ) {
        return SExceptionInfoXDS.DocumentStatusUpdateDenied; 
      }
      else 
      {
        return SExceptionInfoXDS.DocumentSubmitDenied;
      }
    } else
    {
      return SExceptionInfoXDS.AccessViolation;
    }
  }


  /**
   * Collects home community IDs from the SOAP header blocks first and then from the request body's
   * slot list, keeping duplicates. With allowXcdrPIDCommunity set and nothing found, the submitted
   * patient ID's domain is used instead.
   */
  public List<String> communitiesFromSubmitRequest(boolean allowXcdrPIDCommunity) throws SException
  {    
    List<String> commumnities = new ArrayList<String>();
    // 1. search for homeCommunity Block in SOAP header
    NodeList nl = data().soapRqHeader().getElementsByTagNameNS("urn:ihe:iti:xdr:2014", "homeCommunityBlock");
    // The null checks on nl and nlHcid let the loops end without error when the node lists are
    // null.
    for(int i=0;nl !=null && i < nl.getLength(); i++)
    {
      Element hcBlock = (Element) nl.item(i);
      // 2. search for homeCommunityId Element
      NodeList nlHcid = hcBlock.getElementsByTagNameNS("urn:ihe:iti:xdr:2014", "homeCommunityId");
      for(int j=0;nlHcid !=null && j < nlHcid.getLength(); j++)
      {
        String hcID = ((Element) nlHcid.item(j)).getTextContent();        
        stl().debug("found homeCommunityId '"+hcID+"' in SOAP header homeCommunityBlock");
        commumnities.add(hcID);
      }	
    }
    stl().debug("communities from SOAP header homeCommunityBlock '"+commumnities+"'");

    // analyse XDS request for communityID in RequestSlotList
    List<String> commumnitiesRqSlot = XdsParser.communitiesFromRequestSlotList(data().soapRqBodyRootElem());
    stl().debug("communities from RequestSlotList '"+commumnitiesRqSlot+"'");
    commumnities.addAll(commumnitiesRqSlot);

    // IHE_XCDR extension!
    if(allowXcdrPIDCommunity == true)
    {
      // use domain of patID
      if(commumnities.size()==0)
      {
        // This fallback parses the submit request, so it fails with NOValidCXPatID if the patient
        // ID is not valid CX.
        PatID xdsPid = this.toPID(submitRequestParser().getPatientID(null));
        stl().debug("found domain id of XDS PID '"+xdsPid.getDomain()+"' in submit request body");
        commumnities.add(xdsPid.getDomain());
      }
      else{
        stl().debug("allowXcdrPIDCommunity is TRUE but found already communities in SOAP header homeCommunityBlock or XDS submission body "+commumnities);
      }
    }
    else
      if(commumnities.size()==0)
        stl().warn("NO commumnities received in homeCommunityBlock & RequestSlotList and allowXcdrPIDCommunity is FALSE");

    return commumnities;
  }


  /**
   * Adapts an XdsParser to the supplier form, using getBodyRootElem as its root source.
   */
  private boolean newParserRequired(XdsParser xdsParser, Element rootElement, STL stl)
  {
    return newParserRequired(xdsParser, xdsParser != null ? xdsParser::getBodyRootElem : null, rootElement, stl);
  }
  
  /**
   * Returns false, meaning reuse, only when a parser and supplier exist and the parser's root is
   * the very same non-null object as rootElement. A null or equal-but-distinct DOM element causes
   * a rebuild.
   */
  private boolean newParserRequired(Object xdsParser, Supplier<Element> xdsParserRootElementSupplier, Element rootElement, STL stl)
  {
    boolean ret = true;
    
    if(xdsParser != null && xdsParserRootElementSupplier != null)
    {
      Element xdsParserRootElement = xdsParserRootElementSupplier.get();
      
      if(xdsParserRootElement != null && xdsParserRootElement == rootElement)
      {
        stl.info("No Change occured to the SOAP RQ/RSP, use cached Parser!");
        ret = false;
      }
    }
    
    return ret;
  }
  
  public com.lanbelor.xds.parser.XdsQueryRspParser xqDocuments(WSE regWse, String[] uuids, String[] uids) throws SException
  {
    // Starts a logging part that the finally block always closes, even when the query fails.
    stl().startPart(this.getClass(), "queryForDocument");
    try
    {
      XdsB12Endpoint endpoint = new XdsB12Endpoint(regWse, assertionElements4WSE(regWse));
      XdsQualifiedQuery query = new XdsQualifiedQuery(endpoint, stl());

      // The audit source is the logging device name, and the patient ID is left empty.
      XdsAuditParameter auditParams = new XdsAuditParameter(stl().getDevice().toString(), null, null, "");

      stl().debug("getDocuments uuids :" + SUtil.array2Str(uuids) + ", uids: " + SUtil.array2Str(uids));

      // Both uuids and uids are passed through, and either may select documents.
      SOAPMessage soap = query.getDocumentsUnparsed(auditParams, uuids, uids, null);
      XdsQueryRspParser rsp = this.newQueryRspParser(data().soapBody(soap));
      rsp.checkQueryRsp(stl(), transaction().buildCfgHierarchyInfo());
      stl().debug("getDocuments '"+rsp.getDocs().size()+"' documents");
      return rsp;
    }
    catch(Throwable e){
      // Every failure, including SException from the response check, is rewrapped as
      // XdsQueryFailed with the original message and cause.
      throw new SException(SExceptionInfoEnforce.XdsQueryFailed, e.getMessage(), transaction().buildCfgHierarchyInfo(), e);
    }
    finally{
      stl().stopActPart();
    } 
  }


  /**
   * Checks that the registry returned documents for an update or delete. The caller supplies the
   * exception info e used for the two count checks.
   */
  public com.lanbelor.xds.parser.XdsQueryRspParser xqDocumentsForUpdate(WSE regWse, String[] uuids, String[] uids, boolean ignoreNotMatchingObjCnt, SExceptionInfo e) throws SException
  {
    stl().startPart(this.getClass(), "queryForDocument");
    try
    {
      try
      {
        // This call opens and closes its own logging part, nested inside the one started above.
        XdsQueryRspParser docParser = xqDocuments(regWse, uuids, uids);

        if(docParser.getDocs().size() == 0)
          throw new SException(e ,"No document found in registry from received delete request", transaction().buildCfgHierarchyInfo());

        // Counts are compared only against uuids. For example, three uuids with two documents
        // found fail unless ignoreNotMatchingObjCnt is true, and uuids must be non-null whenever
        // it is false.
        if(ignoreNotMatchingObjCnt == false && docParser.getDocs().size() != uuids.length)
          throw new SException(e ,"not all received uuids are found as DOCUMENT in the registry", transaction().buildCfgHierarchyInfo());


        return docParser;
      }
      catch(Throwable ee)
      {
        throw new SException(SExceptionInfoEnforce.XdsQueryFailed, ee.getMessage(), transaction().buildCfgHierarchyInfo(), ee);
      }
    }
    finally{
      stl().stopActPart();
    }
    
  }
}
