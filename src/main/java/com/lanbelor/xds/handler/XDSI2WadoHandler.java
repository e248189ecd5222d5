/*
 * Answers an imaging document set retrieve by fetching each requested DICOM object with a WADO
 * HTTP GET and returning the objects as SOAP attachments inside a RetrieveDocumentSetResponse.
 * retrieve reads the WADO endpoint from configuration and checks the request type. It then builds
 * the response DOM and walks studies, series and items, issuing one GET per item and adding a
 * DocumentResponse element plus an attachment for each success. An SException on one item becomes
 * a RegistryError entry and downgrades the status. Any other failure in retrieve replaces the
 * whole answer with a single-error document from createRetrieveImagingDocumentSetError.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.susi.core.resource.endpoint.WSEWrapped;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.http.SusiHttpClient;
import com.lanbelor.xds.io.ByteArrayDataSource;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.obj.XdsISeriesItem;
import com.lanbelor.xds.parser.obj.XdsIStudyItem;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XDSI2WadoHandler extends XdsRetrieveHandler
{
	/**
	 * Created once per handler and reused for every response document built by retrieve and
	 * createRetrieveImagingDocumentSetError, so the constructor must have run before either is
	 * called.
	 */
	private DocumentBuilderFactory documentFactory = null;
	
	public XDSI2WadoHandler()
	{
		super();
		this.documentFactory = DocumentBuilderFactory.newInstance();
		this.documentFactory.setNamespaceAware(true);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public HandlerTerminationCondition retrieve(XdsTransactionInstance trans) throws SException
	{
		trans.stl().debug(this.handler().buildCfgHierarchyInfo() + " start to retrieve DICOM images using WADO");
		try
		{
			WSE wadoWSE = null;
			try
			{
				// A failed config lookup is rethrown as SException, which the outer catch turns
				// into a failure SOAP response instead of letting it escape.
				wadoWSE = this.handler().filter().wsEndoint("wadoWSE");
			}
			catch(CodeSystemException e)
			{
				throw new SException(SExceptionInfoSoap.UnableToAccessConfigEntry, e.getMessage(), this.handler().buildCfgHierarchyInfo(), e);
			}
			XdsRetrieveRqParser parser = trans.retrieveRequestParser();
			// Any other request type throws here and is also answered with a failure document by
			// the outer catch.
			if (!parser.type().equals(XdsRetrieveRqParser.XdsRetrievType.RetrieveImagingDocumentSetRequest)) {
				throw new SException(SExceptionInfoSoap.SoapActionNotSupported, "only support RetrieveImagingDocumentSetRequest - received:" + trans.data().soapActionRqStr(), this.handler().buildCfgHierarchyInfo());
			}
			List<SoapAttachment> listAttachs = new ArrayList<SoapAttachment>();
			
			// The response starts with status Success and is only downgraded after the loop, once
			// it is known whether any item failed.
			Document retrieveDocumentSetResponse = documentFactory.newDocumentBuilder().getDOMImplementation().createDocument("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetResponse", null);
			Element registryResponse = retrieveDocumentSetResponse.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryResponse");
			registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
			retrieveDocumentSetResponse.getDocumentElement().appendChild(registryResponse);
			
			// One client serves every item; each connect call points it at that item's URL through
			// WSEWrapped.
			SusiHttpClient httpClient = new SusiHttpClient(wadoWSE, trans.stl(), "XdsISourceRetrieve", null, false);
			
			List<XdsIStudyItem> studies = parser.studies();
			// By default every requested transfer syntax UID is joined into the transferSyntax
			// parameter; the loop below can clear it.
			String tsx = SUtil.list2Str(parser.transferSyntaxUIDList());
			String contentType = "application/dicom";
			String elgaTransferSyntax = "1.2.40.0.34.11.4000.9";
			String rows = null, columns = null;

			// Any UID starting with the elgaTransferSyntax prefix switches output to JPEG and
			// drops transferSyntax. Whatever remains after removing the prefix and all dots
			// becomes both rows and columns, e.g. the prefix followed by ".512" leaves ".512",
			// then "512". The bare prefix leaves an empty string, so no size is sent. If several
			// UIDs match, the last one wins.
			for (String transferSyntax : parser.transferSyntaxUIDList()) {
				if (transferSyntax.startsWith(elgaTransferSyntax)) {
					transferSyntax = transferSyntax.replaceAll(elgaTransferSyntax, "");
					transferSyntax = transferSyntax.replaceAll("\\.", "");
					if (!transferSyntax.isEmpty()) {
						rows = transferSyntax;
						columns = transferSyntax;
					}
					contentType = "image/jpeg";
					tsx = "";
				}
			}

			// Created lazily on the first failure, so a fully successful response carries no error
			// list.
			Element RegistryErrorList = null;
			for (XdsIStudyItem study : studies)
			{
				for (XdsISeriesItem series : study.series())
				{
					for (XdsRetrieveItem item : series.items())
					{
						try
						{
							// transferSyntax, rows and columns are appended only when set, so a
							// plain DICOM request has just the three UIDs.
							String url = wadoWSE.url() + "?requestType=WADO&contentType=" + contentType + "&studyUID="+study.studyInstanceUID()+ "&seriesUID="
									+ series.seriesInstanceUID()+ "&objectUID="+item.docUid() + (tsx.trim().length() > 0 ? "&transferSyntax=" + tsx : "")
									+ (rows != null ? "&rows=" + rows : "") + (columns != null ? "&columns=" + columns : "");
							trans.stl().debug("retrieve image via WADO URL :" + url);
							httpClient.connect(new WSEWrapped(wadoWSE, url), SusiHttpClient.HttpMethod.GET);
							// A GET sends no body, hence null; the returned bytes are the whole
							// object, wrapped below with the chosen content type.
							byte[] dcmData = httpClient.process(null);
							trans.stl().debug("received bytes :" + dcmData.length);
							ByteArrayDataSource ds = new ByteArrayDataSource(dcmData, contentType);
							DataHandler datahandl = new DataHandler(ds);
							
							// The boolean argument is the negation of the handler attribute
							// useXOP, which defaults to true, so false is passed unless useXOP is
							// configured false.
							SoapAttachment myAttachment = new SoapAttachment(datahandl, datahandl.getContentType(), item.docUid(), "urn:ihe:iti:xds-b:2007", "Document", !this.handler().getAttrValBool("useXOP", Boolean.valueOf(true)).booleanValue(), "DocumentResponse");
							listAttachs.add(myAttachment);
  
							// Built only after the download succeeded, so a failed item gets an
							// error entry but no DocumentResponse. Children keep a fixed order:
							// HomeCommunityId, RepositoryUniqueId, DocumentUniqueId, mimeType.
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
							mimeType.setTextContent(contentType);
							retrieveDocumentSetResponse.getDocumentElement().appendChild(documentResponse);						
						}
						catch(SException e)
						{
							// Only SException is handled per item; the loop then moves on to the
							// next item, and the error's location is the item's document UID.
							e.printStackTrace();
							trans.stl().error("retrieve via wado failed!" , e);
							if(RegistryErrorList == null)
							{
								RegistryErrorList = createRegistryErrorList(retrieveDocumentSetResponse);
								registryResponse.appendChild(RegistryErrorList);
							}
							RegistryErrorList.appendChild(createRegistryError(e, "RetrieveImagingDocumentSetError", "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error", item.docUid(), retrieveDocumentSetResponse));
						}						
					}
				}
			}
			// errors occurred: Failure if nothing was retrieved, otherwise PartialSuccess
			if(RegistryErrorList != null)
			{
				// Each successful item adds exactly one attachment, so an empty list means every
				// item failed.
				if(listAttachs == null || listAttachs.isEmpty())
					registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");
				else
					registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:PartialSuccess");
			}
			// The response root and all attachments are handed to the transaction together.
			trans.data().createSetSoapRsp(retrieveDocumentSetResponse.getDocumentElement(), trans.stl(), listAttachs);		
		}
		catch(Exception e)
		{
			e.printStackTrace();
			trans.stl().error(e);
			try
			{
				// Whatever partial response was built is discarded; the single error uses
				// trans.location() as its location.
				Document failure = createRetrieveImagingDocumentSetError(e, "RetrieveImagingDocumentSetError", "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error", trans.location());
				trans.data().createSoapRsp(failure.getDocumentElement(), trans.stl());
			}
			catch(IOException e1)
			{
				e1.printStackTrace();
				trans.stl().error(e1);
				// Only a failure while building the failure response escapes as an exception;
				// every other path returns CONTINUE.
				throw new SException(SExceptionInfo.UnexpectedError, e1.getMessage(), this.handler().buildCfgHierarchyInfo(), e1);
			}
		}
		return HandlerTerminationCondition.CONTINUE;
	}
	
	// Createcode-block to create a RetrieveImagingDocumentSetError message.
	public Document createRetrieveImagingDocumentSetError(Object exception, String code, String severity, String location) throws IOException
	{
		// Any DOM or parser error is rethrown as IOException carrying just the message. The root
		// here uses the prefixed name xdsb:RetrieveDocumentSetResponse, unlike the unprefixed root
		// in retrieve.
		try
		{
			Document RetrieveDocumentSetResponse = documentFactory.newDocumentBuilder().getDOMImplementation().createDocument("urn:ihe:iti:xds-b:2007", "xdsb:RetrieveDocumentSetResponse", null);
			Element root = RetrieveDocumentSetResponse.getDocumentElement();
			Element RegistryResponse = RetrieveDocumentSetResponse.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryResponse");
			RegistryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");
			root.appendChild(RegistryResponse);
			Element RegistryErrorList = createRegistryErrorList(RetrieveDocumentSetResponse);
			RegistryErrorList.appendChild(createRegistryError(exception, code, severity, location, RetrieveDocumentSetResponse));
			RegistryResponse.appendChild(RegistryErrorList);
			return RetrieveDocumentSetResponse;
		}
		catch(Exception e)
		{
			throw new IOException(e.getMessage());
		}
	}
	
	// Createcode-block to create an RegistryErrorList message.
	private Element createRegistryErrorList(Document response)
	{
		// Returned detached; callers append it to a RegistryResponse themselves.
		Element RegistryErrorList = response.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryErrorList");
		return RegistryErrorList;
	}
	
	// Createcode-block to create an RegistryError message.
	private Element createRegistryError(Object exception, String code, String severity, String location, Document response)
	{
		Element RegistryError = response.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryError");
		// The exception argument must be a Throwable or this cast throws. Its message goes to
		// codeContext, and its stack trace becomes the element text.
		RegistryError.setAttribute("codeContext", ((Throwable)exception).getMessage());
		RegistryError.setAttribute("errorCode", code);
		RegistryError.setAttribute("severity", severity);
		RegistryError.setAttribute("location", location);
		RegistryError.setTextContent(getStacktrace((Throwable)exception));
		return RegistryError;
	}
	
	// Createcode-block to create a stacktrace String from an {@link Exception}.
	private String getStacktrace(Throwable e)
	{
	    // Lists one frame per line, each ending in a newline; neither the message nor any cause is
	    // included, since createRegistryError puts the message in codeContext.
	    StringBuffer buffer = new StringBuffer();
		StackTraceElement[] ste = e.getStackTrace();
		for (int i = 0; i < ste.length; i++)
		{
		  buffer.append(ste[i]);
		  buffer.append("\n");
		}
		return buffer.toString();
	}

}
