/*
 * For successful XDS RetrieveDocumentSet responses, fetches a provenance document for each
 * returned document, using a private key, certificate and Hyperledger consumer configuration that
 * classLoaded loads once and every worker runnable then reads. execute must therefore only run
 * after classLoaded has succeeded. It adds one runnable per DocumentResponse to a
 * MultiRunnableContainer. Each runnable finds its document bytes through attachmentForDocUUID
 * while holding the response message lock, parses text/xml content, and asks ProvenanceSupplier
 * for provenance. CDA attachments get their content replaced in place; every other result is
 * collected as Base64 and, after waitForAll, written into a prov:provenanceBlock in the SOAP
 * header.
 */
package com.lanbelor.xds.handler.provenance;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.blockchain.HLClientCfg;
import com.lanbelor.config.interfaces.security.KeyStoreCfg;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.thread.BaseMultiRunnable;
import com.lanbelor.generalpurpose.utils.thread.MultiRunnableContainer;
import com.lanbelor.hyperledger.client.HLException;
import com.lanbelor.hyperledger.client.ProvenanceSupplier;
import com.lanbelor.hyperledger.client.configuration.HLClientConfiguration;
import com.lanbelor.hyperledger.client.configuration.HLConsumerConfiguration;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.translog.log.msg.SLog;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.xds.handler.XdsHandler;
import com.lanbelor.xds.io.ByteArrayDataSource;
import com.lanbelor.xds.parser.XdsRetrieveRspParser;
import com.lanbelor.xds.parser.XdsStatusParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsRetrieveItemRsp;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.codec.binary.Base64;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Acts only in the response phase of a RetrieveDocumentSet transaction; in every other case it
 * returns CONTINUE without touching the message.
 */
public class XdsRetrieveProvenanceHandler extends XdsHandler {

    /**
     * Compared with an exact, case-sensitive equals, so only a declared mime type of exactly
     * "text/xml" is parsed as XML; types such as "application/xml" or "text/xml; charset=UTF-8"
     * are treated as non-XML.
     */
    private static final String XML_MIME_TYPE = "text/xml";
    /**
     * Matched against the root element's local name only, so any prefix and any namespace on
     * ClinicalDocument are ignored.
     */
    private static final String CDA_DOC_ROOT_ELT_NAME = "ClinicalDocument";

    /**
     * These three fields stay null until classLoaded succeeds, and every item runnable reads them
     * concurrently without changing them.
     */
    private PrivateKey privateKey = null;
    private X509Certificate cert = null;
    private HLConsumerConfiguration hlConsumerConfiguration = null;

    public XdsRetrieveProvenanceHandler() {

    }

    /**
     * Builds the Hyperledger configuration first and then the key pair; each step turns its
     * checked failures into a CodeSystemException, so a failing handler never ends up
     * half-configured without an exception.
     */
    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
        try {
            HLClientConfiguration hlClientConfiguration = new HLClientConfiguration((HLClientCfg) handler().filter().resource("hlClient"));
            // The start-service log entry is handed to the consumer configuration and only
            // committed once construction has succeeded.
            STL stl = new SLog(STLType.Backend, STLDevice.SpiritHealthServiceBus, STLActor.XDS, new STLActorInstance("Provenance"), STLAction.Action_StartService);
            hlConsumerConfiguration = new HLConsumerConfiguration(hlClientConfiguration, stl);
            stl.commitCatched();
        } catch (IOException | HLException e1) {
            throw new CodeSystemException("Unable to read provided HyperLedger Client Configuration!", e1);
        }

        try {
            KeyStoreCfg ks = (KeyStoreCfg) handler().filter().resource("hashKeystore");
            // The keystore password also unlocks the entry; the cast requires the alias to hold a
            // private key entry, otherwise a ClassCastException escapes unwrapped.
            KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) ks.keyStore().getEntry(ks.keyStoreAlias(), new KeyStore.PasswordProtection(ks.keyStorePwd().toCharArray()));
            privateKey = keyEntry.getPrivateKey();
            cert = (X509Certificate) keyEntry.getCertificate();
        } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {
            throw new CodeSystemException("Unable to read provided PrivateKey!", e);
        }
    }

    @Override
    public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {
        // The SOAP action is compared case-insensitively, and both conditions must hold, so the
        // request phase of this action does nothing.
        if ("urn:ihe:iti:2007:RetrieveDocumentSet".equalsIgnoreCase(trans.data().soapAction().rqAction()) && trans.isResponsePhase()) {
            // A response whose status is not success is passed on untouched, with no provenance
            // lookup.
            if (!new XdsStatusParser(trans.data().soapRspBodyRootElem(), trans.stl()).success()) {
                trans.stl().info("The message was not successfully processed, do nothing!");
                return HandlerTerminationCondition.CONTINUE;
            }
            try {
                Element response = trans.data().soapRspBodyRootElem();
                XdsRetrieveRspParser parser = new XdsRetrieveRspParser(response, trans.stl());

                // Hashtable methods are synchronized, so runnables can put into it concurrently;
                // keys are document unique ids, so two items with the same id keep only the last
                // put.
                Hashtable<String, String> provenanceHash = new Hashtable<>();

                MultiRunnableContainer<Object,Object> threadContainer = new MultiRunnableContainer<>(10, trans.stl());
                for (XdsRetrieveItemRsp documentResponseParser : parser.items()) {
                    // Each runnable gets a random UUID as its name and a null query; its result is
                    // always null because all output goes through provenanceHash or the
                    // attachment.
                    BaseMultiRunnable<Object,Object> thread = new BaseMultiRunnable<Object, Object>(UUID.randomUUID().toString(), null, trans.stl()) {
                        @Override
                        public Object exec(Object query) throws Throwable {

                            Document doc = null;
                            AttachmentPart attachmentPart;
                            byte[] bytes;
                            // Attachment lookup and reading are serialized on the response
                            // SOAPMessage, the same lock taken when an attachment is rewritten
                            // below, so runnables never work on the message's attachments at the
                            // same time.
                            synchronized (trans.data().soapRspMessage()) {
                                Object found = XdsRetrieveProvenanceHandler.attachmentForDocUUID(trans.data().soapRspMessage(), documentResponseParser.docUid(), trans.stl(), true);
                                attachmentPart = found instanceof AttachmentPart ? (AttachmentPart) found : null;
                                // found is an AttachmentPart when a XOP Include matched, a byte[]
                                // when the Document element carried inline Base64, and null when
                                // the body has no Document elements at all.
                                bytes = attachmentPart != null ? XdsDoc.attachmentToByteArray(attachmentPart, trans.stl()) : (byte[]) found;
                            }

                            if (XML_MIME_TYPE.equals(documentResponseParser.mimeType())) {
                                // Unparseable content throws out of exec instead of being treated
                                // as non-XML.
                                doc = XdsRetrieveProvenanceHandler.readDocument(bytes);
                            }

                            boolean isXML = false;
                            boolean isCDA = false;
                            if (doc != null) {
                                isXML = true;
                                if (CDA_DOC_ROOT_ELT_NAME.equals(doc.getDocumentElement().getLocalName())) {
                                    isCDA = true;
                                }
                            }

                            // A new supplier is built per item from the shared key material; isCDA
                            // implies isXML, because isCDA can only be set when doc was parsed.
                            Document provenance = new ProvenanceSupplier(privateKey, cert, hlConsumerConfiguration).getProvenance(bytes, isXML, isCDA, trans.stl());

                            if (provenance != null) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                XMLUtils.outputDOM(provenance, baos, true);
                                byte[] provenanceBytes = baos.toByteArray();

                                // For a CDA document sent as an attachment the attachment content is
                                // replaced by the provenance document, keeping the original content type.
                                // saveChanges makes the message pick up the new data handler.
                                if (isCDA && attachmentPart != null) {
                                    synchronized (trans.data().soapRspMessage()) {
                                        DataHandler dataHandler = new DataHandler(new ByteArrayDataSource(provenanceBytes, attachmentPart.getDataHandler().getContentType()));
                                        attachmentPart.setDataHandler(dataHandler);
                                        trans.data().soapRspMessage().saveChanges();
                                    }
                                } else {
                                    // Reached for non-CDA documents and for CDA documents
                                    // delivered inline. For example, a text/xml report whose root
                                    // is not ClinicalDocument ends up Base64-encoded under its
                                    // docUid here.
                                    provenanceHash.put(documentResponseParser.docUid(), org.apache.commons.codec.binary.Base64.encodeBase64String(provenanceBytes));
                                }
                            } else {
                                trans.stl().warn("No Provenance document found for the provided document!");
                            }
                            return null;
                        }
                    };
                    threadContainer.add(thread);
                }
                threadContainer.waitForAll();

                // The header is only changed when at least one entry was collected; provenanceHash
                // is read here only after waitForAll has returned.
                if (provenanceHash.size() > 0) {
                    SOAPMessage rsp = trans.data().soapRspMessage();
                    SOAPHeader header = rsp.getSOAPHeader();
                    // Each entry becomes a prov:provenance element with a namespaced
                    // documentUniqueId attribute and the Base64 text. Hashtable iteration order is
                    // unspecified, so the element order may differ from the order of the response
                    // items.
                    header.addNamespaceDeclaration("prov", "http://www.w3.org/ns/prov#");

                    SOAPElement provenanceBlock = header.addChildElement("provenanceBlock", "prov");
                    for (String id : provenanceHash.keySet()) {
                        SOAPElement provenanceElt = provenanceBlock.addChildElement("provenance", "prov");
                        provenanceElt.addAttribute(new QName("http://www.w3.org/ns/prov#", "documentUniqueId"), id);
                        provenanceElt.setTextContent(provenanceHash.get(id));

                    }
                }

            } catch (Exception e) {
                // SExceptions keep their original info, while any other failure, including one
                // thrown by a runnable, is wrapped as an XDS repository error carrying the
                // handler's configuration hierarchy.
                if (e instanceof SException) {
                    throw (SException) e;
                } else {
                    throw new SException(SExceptionInfoXDS.IHE_XDSRepositoryError,
                            e.getMessage(), handler().buildCfgHierarchyInfo(), e);
                }
            }
        }
        return HandlerTerminationCondition.CONTINUE;
    }

    /**
     * The factory is namespace-aware so that getLocalName on the root returns a name. External
     * entities, external DTD loading, XInclude and entity expansion are all switched off, and a
     * parser that does not support one of these features makes setFeature throw a
     * ParserConfigurationException.
     */
    private static Document readDocument(byte[] bytes) throws org.xml.sax.SAXException, IOException, ParserConfigurationException {
        Document ret = null;
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // do not resolve external entities of the retrieved documents
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            ret = dbf.newDocumentBuilder().parse(bais);
        }
        return ret;
    }

    /**
     * The Document of the DocumentResponse with the document id is resolved by the href of its XOP Include. If that Document element
     * has inline content instead of an Include, the Base64-decoded bytes are returned even when
     * returnAttachmentPart is true.
     */
    public static Object attachmentForDocUUID(SOAPMessage soap, String UUID,
                                              STL log,  boolean returnAttachmentPart) throws SException {
        log.trace("XdsDoc attachmentForDocUUID :" + UUID);
        Element body;
        // A null message or an unreadable body fails immediately with a SOAP-specific SException
        // rather than returning null.
        if (soap == null) {
            throw new SException(SExceptionInfoSoap.SOAPMessageIsNull, log.getActIdent().toString());
        }
        try {
            body = soap.getSOAPBody();
        } catch (SOAPException e) {
            throw new SException(SExceptionInfoSoap.UnableToGetSoapBodyFromRqMessage, log.getActIdent().toString());
        }
        // Searches the whole body, so every Document element of every DocumentResponse is a
        // candidate.
        NodeList nl = body.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", "Document");
        if (nl == null || nl.getLength() == 0) {
            log.debug("XdsDoc attachmentForDocUUID NodeList == NULL for NS 'urn:ihe:iti:xds-b:2007' and localName 'Document' return null");
            return null;
        }
        int len = nl.getLength();
        log.debug("XdsDoc attachmentForDocUUID 'Document' NodeList len :" + len);
        for (int i = 0; i < len; i++) {
            Element elemDoc = (Element) nl.item(i);
            // only the Document of the DocumentResponse whose DocumentUniqueId is the UUID
            NodeList uidElems = ((Element) elemDoc.getParentNode()).getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", "DocumentUniqueId");
            if (uidElems.getLength() == 0 || !uidElems.item(0).getTextContent().trim().equals(UUID))
            	continue;
            log.trace("XdsDoc attachmentForDocUUID UUID from Document Elem '" + UUID + "' matches UUID '" + UUID + "', read Attach with includeHref");
            NodeList nlInculde = elemDoc.getElementsByTagNameNS("http://www.w3.org/2004/08/xop/include", "Include");
            if (nlInculde == null || nlInculde.getLength() == 0) {
                log.trace("XdsDoc attachmentForDocUUID 'nlInculde == NULL OR nlInculde.getLength() == 0' for NS 'http://www.w3.org/2004/08/xop/include' and localName 'Include' -> decode Base64 from Document");
                // Inline content is read only from the first child node, so it must be a single
                // text node; commons-codec decodeBase64 skips characters outside the Base64
                // alphabet.
                String doc = elemDoc.getFirstChild().getNodeValue();
                return (Base64.decodeBase64(doc));
            }
            int lenNInclude = nlInculde.getLength();
            // Exactly one Include is allowed per Document; a second one is an error rather than
            // being ignored.
            if (lenNInclude > 1) {
                throw new SException(SExceptionInfoXDS.MultipleIncludeElementsFoundForOneDoc, "NS 'http://www.w3.org/2004/08/xop/include' and localName 'Include' - for UUID :" + UUID, log.getActIdent().toString());
            }
            Element elemInclude = (Element) nlInculde.item(0);
            String hrefID = elemInclude.getAttribute("href");
            if (hrefID == null || hrefID.length() == 0) {
                throw new SException(SExceptionInfoXDS.IncludeHrefIsNull, log.getActIdent().toString());
            }
            boolean missingStartEndHref = false;
            // For example, href "cid:part1%40x" becomes "part1%40x" here and then "part1@x" after
            // decoding.
            if (hrefID.startsWith("cid:")) {
                hrefID = hrefID.substring("cid:".length());
            }

            // the href may be URL encoded
            hrefID = URLDecoder.decode(hrefID);

            log.debug("XdsDoc attachmentForDocUUID found hrefIDPlain :" + elemInclude.getAttribute("href") + ", hrefIDUsed :" + hrefID);

            // search the attachment whose content id matches the href
            {
                Iterator<AttachmentPart> itAttach = soap.getAttachments(); // getting Iterator of AttachmentParts
                int countAttachments = 0;
                AttachmentPart usedAttachPart;
                while (itAttach.hasNext()) {
                    usedAttachPart = itAttach.next();

                    // getSize is only called when debug logging is on, and any failure there is
                    // only logged, leaving the size at -1.
                    if (log.shouldLog().debug()) { // determine the size only for debug logging
                        int size = -1;
                        try {
                            size = usedAttachPart.getSize();
                        } catch (Exception e) {
                            log.notice(e);
                        }
                        log.debug("XdsUtil found attachment, contType :" + usedAttachPart.getContentType() + ", contID :" + usedAttachPart.getContentId() + ", size :" + (size / 1024) + ".kb, search for hrefID :" + hrefID);
                    }

                    // Every attachment visited before a match must have a Content-ID; the first
                    // one without an ID aborts the whole lookup, even if it belongs to another
                    // document.
                    if (usedAttachPart.getContentId() == null || usedAttachPart.getContentId().length() == 0) {
                        throw new SException(SExceptionInfoXDS.AttachmentPartContentIDisNull, "href is '" + hrefID + "', AttachmentPart.ContentID is null", log.getActIdent().toString());
                    }

                    // A Content-ID equal to the bare href is rejected, not accepted. For example,
                    // href part1@x with Content-ID "part1@x" throws, while "<part1@x>" matches on
                    // the next check.
                    missingStartEndHref = hrefID.equals(usedAttachPart.getContentId());
                    if (missingStartEndHref) {
                        throw new SException(SExceptionInfoXDS.IllegalAttachementContentIDMissingStartEnd, "href is '" + hrefID + "' but should be '<" + hrefID + ">'", log.getActIdent().toString());
                    }

                    if (usedAttachPart.getContentId().equals("<" + hrefID + ">")) { // check with start AND end signature
                        log.debug("XdsDoc attachmentForDocUUID found matching hrefID :" + usedAttachPart.getContentId() + ", return AttachmentPart....");
                        // The caller's flag selects the live AttachmentPart, which can later be
                        // rewritten in place, or a copy of its bytes.
                        if (returnAttachmentPart) return usedAttachPart;
                        else return XdsDoc.attachmentToByteArray(usedAttachPart, log);
                    }

                }
                // No attachment matched this href, so the loop goes on to the next Document
                // element instead of failing here.
                log.error("XdsDoc NO attachment found for href :" + hrefID + ", countAttachments :" + countAttachments);

            }

        }
        // Reached only when no Document matched the UUID or no matching Document's href found an
        // attachment.
        throw new SException(SExceptionInfoXDS.IHE_XDSMissingDocument, "for UUID :" + UUID, log.getActIdent().toString());
    }

}
