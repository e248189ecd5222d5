/*
 * Serves an imaging document-set retrieve by turning each requested DICOM object into a WADO HTTP
 * GET, holding the reply in memory and returning it as a SOAP attachment next to a
 * RetrieveDocumentSetResponse DOM. retrieve drives everything: it reads the default WADO endpoint
 * from configuration, derives the content type and size parameters from the requested transfer
 * syntaxes, then walks studies, series and items, swapping the endpoint when a repository resolves
 * to its own. Per-item SException failures become RegistryError entries, and the final status
 * follows from how many attachments and errors were collected. Any other failure is answered with
 * a separate failure document from createRetrieveImagingDocumentSetError.
 */
package com.lanbelor.xds.handler.xdsi.wado;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.xds.XdsISourceResource;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.susi.core.resource.endpoint.WSEWrapped;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.http.SusiHttpClient;
import com.lanbelor.xds.handler.XdsRetrieveHandler;
import com.lanbelor.xds.io.ByteArrayDataSource;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.obj.XdsISeriesItem;
import com.lanbelor.xds.parser.obj.XdsIStudyItem;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <h1>XDSI2WadoMemoryHandler</h1>
 * <p>
 * Handles the IHE <b>XDS-I.b</b> Retrieve Imaging Document Set [RAD-69] by fetching the
 * requested objects via WADO and returning them as attachments.
 * Other retrieve requests are rejected.
 * </p>
 */
public class XDSI2WadoMemoryHandler extends XdsRetrieveHandler implements xdsiWado {

    /**
     * Shared by retrieve and createRetrieveImagingDocumentSetError; each call creates a new
     * DocumentBuilder from it, so no DOM state is kept between requests.
     */
    private DocumentBuilderFactory documentFactory = null;

    /**
     * Default constructor.
     */
    public XDSI2WadoMemoryHandler() {
        // Namespace awareness is switched on so the createElementNS calls keep the xds-b and rs
        // namespaces on the elements they create.
        this.documentFactory = DocumentBuilderFactory.newInstance();
        this.documentFactory.setNamespaceAware(true);
    }

    /**
     * Always returns CONTINUE. Failures are reported inside the SOAP response; only an IOException
     * while building the failure document is rethrown as SException.
     */
    @Override
    public HandlerTerminationCondition retrieve(XdsTransactionInstance trans) throws SException {
        trans.stl().debug(handler().buildCfgHierarchyInfo() + " start to retrieve DICOM images using WADO");

        try {
            com.lanbelor.config.interfaces.WSE wadoWSE = null;
            try {
                // The "wadoWSE" endpoint is the default WADO target. A repository-specific
                // endpoint can replace it per item further down.
                wadoWSE = handler().filter().wsEndoint("wadoWSE");
            } catch (CodeSystemException e) {
                throw new SException(SExceptionInfoSoap.UnableToAccessConfigEntry, e.getMessage(),
                        handler().buildCfgHierarchyInfo(), e);
            }

            XdsRetrieveRqParser parser = trans.retrieveRequestParser();
            // Checked before any DOM or HTTP work, so other request types reach the outer catch
            // and get a failure document.
            if (!(parser.type().equals(XdsRetrieveRqParser.XdsRetrievType.RetrieveImagingDocumentSetRequest))) {
                //return unsupported action
                throw new SException(SExceptionInfoSoap.SoapActionNotSupported, "only support RetrieveImagingDocumentSetRequest" +
                        " - received:" + trans.data().soapActionRqStr(), handler().buildCfgHierarchyInfo());
            }

            // Collects one attachment per successfully fetched item; its size decides the final
            // status after the loop.
            List<SoapAttachment> listAttachs = new ArrayList<SoapAttachment>();

            //<RetrieveDocumentSetResponse xmlns="urn:ihe:iti:xds-b:2007">
            Document RetrieveDocumentSetResponse = this.documentFactory.newDocumentBuilder().getDOMImplementation().
                    createDocument("urn:ihe:iti:xds-b:2007", "RetrieveDocumentSetResponse", null);

            //<rs:RegistryResponse status="urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success">
            Element RegistryResponse = RetrieveDocumentSetResponse.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryResponse");
            // Success here is provisional; the status is set again once all items have been tried.
            RegistryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
            RetrieveDocumentSetResponse.getDocumentElement().appendChild(RegistryResponse);

            //<rs:RegistryErrorList>
            Element RegistryErrorList = createRegistryErrorList(RetrieveDocumentSetResponse);
            // The error list is attached up front so item failures can be appended during the
            // loop. It is removed again only when every item succeeded.
            RegistryResponse.appendChild(RegistryErrorList);

            // One client is reused for all items; connect is called again with a new URL for each
            // one.
            SusiHttpClient httpClient = new SusiHttpClient(wadoWSE, trans.stl(), "XdsISourceRetrieve", null, false);

            List<XdsIStudyItem> studies = parser.studies();

            //requested transfer syntaxes as a single string
            String tsx = SUtil.list2Str(parser.transferSyntaxUIDList());
            // Plain DICOM is the default unless a transfer syntax carries the image prefix below.
            String contentType = "application/dicom";

            /**
             * A transfer syntax starting with the ELGA OID 1.2.40.0.34.11.4000.9 requests a JPEG image
             * instead of DICOM; the digits following the OID (without dots) give the rows/columns size.
             */
            String  elgaTransferSyntax  = "1.2.40.0.34.11.4000.9";
            String  rows                = null;
            String  columns             = null;

            // Every entry is checked, so when several carry the prefix the last one with a size
            // suffix sets rows and columns.
            for (String transferSyntax : parser.transferSyntaxUIDList()) {

                // Example: "1.2.40.0.34.11.4000.9.512" loses the prefix to become ".512", then
                // loses its dots to become "512", so rows and columns are both "512". The bare
                // prefix leaves rows and columns unchanged.
                if (transferSyntax.startsWith(elgaTransferSyntax)) {

                    //set content-Type related to transferSyntax:
                    transferSyntax  = transferSyntax.replaceAll(elgaTransferSyntax, "");
                    transferSyntax  = transferSyntax.replaceAll("\\.", "");

                    if (!transferSyntax.isEmpty()) {

                        rows    = transferSyntax;
                        columns = rows;
                    }

                    // Clearing tsx means no transferSyntax parameter is sent once an image size
                    // request is found, even if other syntaxes were listed.
                    contentType = "image/jpeg";
                    tsx = "";
                }
            }

            for (XdsIStudyItem study : studies) {
                for (XdsISeriesItem series : study.series()) {
                    for (XdsRetrieveItem item : series.items()) {
                        try {
                            try {
                                // Resolution failures of any kind are only logged, and the request
                                // continues with the current endpoint.
                                String repoUID = item.repoUid();
                                trans.stl().info("Try to resolve repUID [" + repoUID + "] to WadoURL.");
                                XdsISourceResource resource = resolveXdsIRepository(trans, repoUID);
                                WSE repOID2WadoURLWSE = resource.wse();
                                // wadoWSE is not reset per item, so an endpoint resolved for one
                                // item stays in use for later items whose resolution fails.
                                if (repOID2WadoURLWSE != null)
                                    wadoWSE = repOID2WadoURLWSE;
                                else {
                                    trans.stl().info("resolve repUID [" + repoUID + "] to WadoURL failed.");
                                }
                            } catch (Exception e) {
                                trans.stl().warn(e);
                            }

                            //-- retrieve document --

                            String url =
                                    wadoWSE.url() +
                            "?requestType=WADO" +
                            "&contentType=" + contentType + //jpeg etc.
                            "&studyUID=" + encodeQueryValue(study.studyInstanceUID()) +
                            "&seriesUID=" + encodeQueryValue(series.seriesInstanceUID()) +
                            "&objectUID=" + encodeQueryValue(item.docUid()) +
                            (tsx.trim().length() > 0 ? "&transferSyntax=" + encodeQueryValue(tsx) : "") +
                            (rows != null ? "&rows=" + encodeQueryValue(rows) : "") +
                            (columns != null ? "&columns=" + encodeQueryValue(columns) : "");
                            // Each query value goes through encodeQueryValue; the endpoint URL and
                            // contentType are appended as they are.
                            trans.stl().debug("retrieve image via WADO URL :" + url);

                            httpClient.connect(new WSEWrapped(wadoWSE, url), SusiHttpClient.HttpMethod.GET);

                            // The whole WADO response body is held in memory as one byte array
                            // before it becomes an attachment.
                            byte[] dcmData = httpClient.process(null);

                            trans.stl().debug("received bytes :" + dcmData.length);

                            // The attachment's content type is the one chosen from the transfer
                            // syntaxes, not a type reported by the WADO server.
                            ByteArrayDataSource ds = new ByteArrayDataSource(dcmData, contentType);

                            DataHandler datahandl = new DataHandler(ds);

                            // The document UID identifies the attachment, and the flag passed is
                            // the inverse of the handler's useXOP attribute, which defaults to
                            // true.
                            SoapAttachment myAttachment = new SoapAttachment(
                                    datahandl, datahandl.getContentType(), item.docUid(),
                                    "urn:ihe:iti:xds-b:2007", "Document",
                                    !handler().getAttrValBool("useXOP", true), "DocumentResponse");

                            listAttachs.add(myAttachment);

                            //<DocumentResponse>
                            Element DocumentResponse = RetrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "DocumentResponse");

                            //<HomeCommunityId>1.3.6.1.4.1.21367.2005.3.7</HomeCommunityId>
                            Element HomeCommunityId = RetrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "HomeCommunityId");
                            //<RepositoryUniqueId>1.3.6.1.4.1.21367.2005.3.7.3456</RepositoryUniqueId>
                            Element RepositoryUniqueId = RetrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "RepositoryUniqueId");
                            //<DocumentUniqueId>1.3.6.1.4.1.21367.2005.3.7.34567</DocumentUniqueId>
                            Element DocumentUniqueId = RetrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "DocumentUniqueId");
                            //<mimeType>application/dicom</mimeType>
                            Element mimeType = RetrieveDocumentSetResponse.createElementNS("urn:ihe:iti:xds-b:2007", "mimeType");

                            // The children are appended in this order: home community, repository,
                            // document UID, then mime type.
                            DocumentResponse.appendChild(HomeCommunityId);
                            DocumentResponse.appendChild(RepositoryUniqueId);
                            DocumentResponse.appendChild(DocumentUniqueId);
                            DocumentResponse.appendChild(mimeType);

                            HomeCommunityId.setTextContent(item.hcID());
                            RepositoryUniqueId.setTextContent(item.repoUid());
                            DocumentUniqueId.setTextContent(item.docUid());
                            mimeType.setTextContent(contentType);

                            // A DocumentResponse is added only after the fetch succeeded, so a
                            // failed item shows up solely as a RegistryError.
                            RetrieveDocumentSetResponse.getDocumentElement().appendChild(DocumentResponse);

                        } catch (SException e) {
                            e.printStackTrace();
                            trans.stl().error("retrieve via wado failed!", e);

                            // The item's document UID is used as the error location so the client
                            // can tell which object failed.
                            RegistryErrorList.appendChild(createRegistryError(e, "RetrieveImagingDocumentSetError",
                                    "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error", item.docUid(), RetrieveDocumentSetResponse));
                        }
                    }
                }
            }
            // No attachments gives Failure even when errors were listed. Attachments plus errors
            // gives PartialSuccess, and attachments without errors give Success with the empty
            // error list removed. No requested items at all therefore also yields Failure.
            if (listAttachs != null && !listAttachs.isEmpty()) {
                if (RegistryErrorList.hasChildNodes()) {
                    RegistryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:PartialSuccess");
                } else {
                    RegistryResponse.removeChild(RegistryErrorList);
                    RegistryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
                }
            } else {
                RegistryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");
            }
            // send the response together with the collected attachments
            trans.data().createSetSoapRsp(RetrieveDocumentSetResponse.getDocumentElement(), trans.stl(), listAttachs);
        } catch (Exception e) {
            e.printStackTrace();
            trans.stl().error(e);
            try {
                //create failure response
                Document failure = createRetrieveImagingDocumentSetError(e, "RetrieveImagingDocumentSetError",
                        "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error", trans.location());
                //setSoapRsp
                trans.data().createSoapRsp(failure.getDocumentElement(), trans.stl());
            } catch (IOException e1) {
                e1.printStackTrace();
                trans.stl().error(e1);
                // Only an IOException from building or sending the failure document escapes this
                // method.
                throw new SException(SExceptionInfo.UnexpectedError, e1.getMessage(),
                        handler().buildCfgHierarchyInfo(), e1);
            }
        }
        return HandlerTerminationCondition.CONTINUE;
    }

    /**
     * Creates a RetrieveDocumentSetResponse with status Failure and a RegistryErrorList
     * describing the given exception.
     *
    @param exception The exception.
    @param code The code of the error.
    @param severity The severity of the error eg warning or error.
    @param location The location of the object.
    @return The Document that represents the error.
    @throws IOException if the document cannot be created
     */
    public Document createRetrieveImagingDocumentSetError(
            Object exception, String code, String severity, String location) throws IOException {

        try
        {
            // The root element here carries the "xdsb" prefix, unlike the unprefixed root built in
            // retrieve.
            Document RetrieveDocumentSetResponse = this.documentFactory.newDocumentBuilder().getDOMImplementation().
                    createDocument("urn:ihe:iti:xds-b:2007", "xdsb:RetrieveDocumentSetResponse", null);

            Element root= RetrieveDocumentSetResponse.getDocumentElement();

            Element RegistryResponse = RetrieveDocumentSetResponse.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryResponse");
            // Failure is fixed, because this document only ever reports one error.
            RegistryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");

            root.appendChild(RegistryResponse);

            // Here the error list is appended inside RegistryResponse.
            Element RegistryErrorList = createRegistryErrorList(RetrieveDocumentSetResponse);
            RegistryErrorList.appendChild(createRegistryError(exception, code, severity, location, RetrieveDocumentSetResponse));
            RegistryResponse.appendChild(RegistryErrorList);
            return RetrieveDocumentSetResponse;

        } catch (Exception e) {
            // Any parser or DOM exception is turned into an IOException that carries only its
            // message.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Create the RegistryErrorList Element.
     *
     * @param response the document owning the element
     * @return <RegistryErrorList>
     */
    private Element createRegistryErrorList(Document response){
        // The element is returned unattached; callers append it to the RegistryResponse
        // themselves.
        Element RegistryErrorList = response.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryErrorList");
        return RegistryErrorList;
    }

    /**
     * Create the RegistryError Element.
     *
     * <RegistryError
     *      codeContext="DocumentRepository_DocumentMetadata_Duplication"
     *      errorCode="XDSDuplicateUniqueIdInRegistry"
     *      severity="urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Warning"
     *      location=""/>
     *
     * @param exception   the exception (a Throwable)
     * @param code        the error code
     * @param severity    the error severity
     * @param location    the error location
     * @param response    the document owning the element
     *
     * @return <RegistryError />
     */
    private Element createRegistryError(Object exception,
                                        String code, String severity, String location, Document response){
        // The exception parameter is cast to Throwable, so callers must pass a Throwable.
        Element RegistryError = response.createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "rs:RegistryError");
        // codeContext holds the exception message, while the stack frames go into the element's
        // text.
        RegistryError.setAttribute("codeContext", ((Throwable)exception).getMessage());
        RegistryError.setAttribute("errorCode", code);
        RegistryError.setAttribute("severity", severity);
        RegistryError.setAttribute("location", location);
        RegistryError.setTextContent(getStacktrace((Throwable)exception));
        return RegistryError;
    }

    private static String encodeQueryValue(String value) throws UnsupportedEncodingException {
        // String.valueOf turns a null UID into the text "null" before UTF-8 form encoding, so
        // spaces become "+".
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Produces one stack frame per line, each followed by a newline; an empty stack trace gives an
     * empty string.
     */
    private String getStacktrace(Throwable e){
        StringBuffer buffer = new StringBuffer();
        StackTraceElement[] ste = e.getStackTrace();
        for(int i = 0; i < ste.length; i++){
            buffer.append(ste[i]);
            buffer.append("\n");
        }
        return buffer.toString();
    }
}
