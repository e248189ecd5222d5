/*
 * Response-phase handler for XDS retrieve transactions. For each returned document, it signs the
 * MTOM attachment with a key from a JKS keystore and then encrypts it for a recipient. The
 * recipient's X.509 certificate or RSA public key is read from a SAML assertion attribute.
 * classLoaded reads the handler configuration once, and execute applies it per transaction: it
 * resolves the attachment through attachmentForDocUUID, replaces the attachment's content with the
 * encrypted bytes, then adds HTTP headers and flags the response to be written back.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.cache.access.ObjectMapCacheAccess;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.InternalExternalException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.exception.info.SExceptionInfoWSSE;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.security.cryptographie.den.DENEncryption;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.susi.security.saml.SAMLAssertionContainer;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.io.ByteArrayDataSource;
import com.lanbelor.xds.parser.XdsParser;
import com.lanbelor.xds.parser.XdsRetrieveRspParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;
import com.lanbelor.xds.parser.obj.XdsRetrieveItemRsp;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.bind.DatatypeConverter;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class XdsEncryptAttachment extends XdsHandler {
	

	/**
	 * Key used to pick one assertion out of the SAML assertion container; stays null when the
	 * attribute is not configured.
	 */
	private String assertionType = null;
	/**
	 * Name of the assertion attribute whose Base64 value is either a full X.509 certificate or a
	 * DER RSA key (modulus, exponent).
	 */
	private String certAttributeName = null;
	/**
	 * Defaults to true; when true, execute also adds a Content-Type header of
	 * application/octet-stream to the HTTP response.
	 */
	private boolean modifyHeader = true;
	private String pathToKeyStore = null;
	private String certAlias = null;
	/**
	 * The same password opens the keystore and protects the private key entry under certAlias.
	 */
	private String keystorePassword = null;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		// Any attribute absent from the configuration keeps its null default, except modifyHeader,
		// which defaults to true.
		this.assertionType = handler().getAttrVal("assertionType", null);
		this.certAttributeName = handler().getAttrVal("certAttributeName",null);
		this.modifyHeader = handler().getAttrValBool("modifyHeader",true);
		this.pathToKeyStore = handler().getAttrVal("pathToKeyStore", null);
		this.certAlias = handler().getAttrVal("certAlias", null);
		this.keystorePassword = handler().getAttrVal("keystorePassword", null);
		
	}

	@Override
	public HandlerTerminationCondition execute(final XdsTransactionInstance trans) throws SException {
		trans.stl().info("encrypt attachment for action :" + trans.data().soapActionRqStr());

		// do not execute for submit
		if (trans.isSubmitAction()) {
			trans.stl().info("ignore handler :" + handler().buildCfgHierarchyInfo() + " for submit transactionF");
			// Returning CONTINUE lets the handler chain go on with the message untouched.
			return HandlerTerminationCondition.CONTINUE;
		}

		// do not execute in request phase
		if (trans.isResponsePhase() == false) {
			// Logs a misconfiguration at critical level but still passes through instead of
			// failing the transaction.
			trans.stl().critical("you are using the 'XdsEncryptAttachment' handler in a request phase for a query transaction - use the handler in the response phase - do not execute handler");
			return HandlerTerminationCondition.CONTINUE;
		}

	
		String mimeType = "application/octet-stream";
		// These defaults come from the first request item only and are used for every attachment
		// in the loop below, both in the signed MIME header and in the HTTP headers.
		String fileName = ((XdsRetrieveItem) trans.retrieveRequestParser().items().get(0)).docUid();
		
		// metadata from the cache is optional, keep the defaults if it is not available
		try{
		ObjectMapCacheAccess cacheProvider = (ObjectMapCacheAccess)trans.serviceXds().metadataCacheNN(trans.stl());
		Map<String, Object> entry = (Map<String, Object>) cacheProvider.get(((XdsRetrieveItem) trans.retrieveRequestParser().items().get(0)).docUid());
		// If the cache entry exists but lacks a key, the value can become null. An exception from
		// any step, such as a missing entry, is swallowed, and values already assigned before it
		// stay.
		mimeType = (String) entry.get("mimeType");
		fileName = (String) entry.get("Name");
		}catch (Exception e) {}
		
		
		
		trans.stl().info("try to get the Assertion with type:" + this.assertionType +" from AssertionContainer");
		
		// Throws InternalExternalException when no container is cached or it holds no assertions,
		// so everything below has at least one assertion.
		SAMLAssertionContainer aContainer = assertionContainerNN(trans);
		WrappedSAMLAssertion wAssertion = (WrappedSAMLAssertion) aContainer.assertion(this.assertionType);
		String certBase64 = SAMLAssertionReader.readString(this.certAttributeName, wAssertion, true);
		XdsParser parser = (XdsParser) trans.rspParserForAction();

		// Only retrieve responses are processed; any other parser type skips straight to the
		// header step.
		if (parser instanceof XdsRetrieveRspParser) {
			List<XdsRetrieveItemRsp> items = ((XdsRetrieveRspParser) parser).items();
			for (XdsRetrieveItemRsp item : items) {
				// With true, a matching XOP attachment comes back as an AttachmentPart. An inline
				// Base64 document yields a byte[], and a body without Document elements yields
				// null; either makes the cast or the next call fail, and the catch below turns
				// that into an SException.
				Object attachmentFound = XdsEncryptAttachment.attachmentForDocUUID(
						trans.data().soapRspMessage(), item.docUid(), trans.stl(), true);
				byte[] encryptedAttachment = null;
				try {
					AttachmentPart attachmentPart = (AttachmentPart) attachmentFound;
					trans.stl().info("attchment size is:"+attachmentPart.getRawContentBytes().length);
					trans.stl().info("start to read the cert from filesystem");
					// The keystore is opened from the file system again for every item.
					KeyStore ks = KeyStore.getInstance("JKS");
					ks.load(new FileInputStream(this.pathToKeyStore), this.keystorePassword.toCharArray());
					// If the alias is missing, getEntry returns null and the certificate read
					// below fails; a non-private-key entry fails the cast. Both end in the outer
					// catch.
					KeyStore.PrivateKeyEntry keyEntry =
							  (KeyStore.PrivateKeyEntry) ks.getEntry(
							    this.certAlias, new KeyStore.PasswordProtection(this.keystorePassword.toCharArray()));
					
					X509Certificate certForSignature =
							  (X509Certificate)keyEntry.getCertificate();
					

					trans.stl().info("start to sign the attachment");
					byte[] attachment = attachmentPart.getRawContentBytes();
					ByteArrayOutputStream ba = new ByteArrayOutputStream();
					// Prepends a MIME entity header, so the signed content is a complete MIME
					// part. For example, with mimeType application/pdf and file name a.pdf, the
					// bytes start with the four header lines, then a blank line, then the raw
					// attachment. getBytes uses the platform default charset.
					ba.write(("MIME-Version: 1.0\nContent-Type: "+mimeType+"\nContent-Disposition: attachement; filename="+fileName+"\nContent-Transfer-Encoding: binary\n\n").getBytes());
					ba.write(attachment);
					attachment = ba.toByteArray();
					DENEncryption enc = new DENEncryption();
				    // Signs with this side's private key and certificate before encrypting for the
				    // recipient.
				    byte[] signeddata = enc.sign(attachment, keyEntry.getPrivateKey(),certForSignature);
				    
					try{
						trans.stl().info("try to convert to x509");
						// First attempt: treat the assertion value as a Base64 X.509 certificate.
						// On failure the error is only logged and encryptedAttachment stays null,
						// which triggers the fallback.
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						X509Certificate cert = (X509Certificate)cf.generateCertificate(
								new ByteArrayInputStream(Base64.decodeBase64(certBase64)));
						trans.stl().info("start to encrypt");
						encryptedAttachment = encrpyt(signeddata, cert);
					}catch(Exception e){
					trans.stl().info("can not convert to x509"+e.getMessage());
					}
					
				// Fallback: read the bytes as a DER SEQUENCE whose first two elements are the RSA
				// modulus and public exponent, as in the PKCS#1 RSAPublicKey layout.
				if(encryptedAttachment == null){
					try{
						trans.stl().info("try to convert to publicKey");
						byte[] keyBytes = DatatypeConverter.parseBase64Binary(certBase64);
	
						ASN1Sequence sequence = ASN1Sequence.getInstance(keyBytes);
	
						ASN1Integer modulus  = ASN1Integer.getInstance(sequence.getObjectAt(0));
						ASN1Integer exponent = ASN1Integer.getInstance(sequence.getObjectAt(1));
	
						RSAPublicKeySpec keySpec = new RSAPublicKeySpec(
								modulus.getPositiveValue(), 
								exponent.getPositiveValue()
								);
						KeyFactory factory = KeyFactory.getInstance("RSA");
						PublicKey publicKey = factory.generatePublic(keySpec);
						
						trans.stl().info("start to encrypt");
						encryptedAttachment = encrpyt(signeddata, publicKey);
						trans.stl().info("encryptedAttachment size is:"+encryptedAttachment.length);
					}catch (Exception e) {
						trans.stl().info("can not convert to publicKey"+e.getMessage());
						// The plain Exception is caught by the outer catch and rethrown as an
						// SException, so a value that is neither format aborts the handler.
						throw new Exception("not able to encrypt");
					}
				}
					

					// Replaces the original content with the encrypted bytes; saveChanges makes
					// the SOAP message pick up the new attachment content.
					DataHandler dataHandler = new DataHandler(new ByteArrayDataSource(encryptedAttachment, null));
					attachmentPart.setDataHandler(dataHandler);
					trans.data().soapRspMessage().saveChanges();

				}catch (Exception e) {
					trans.stl().info("can not encrypt"+e.getMessage());
					
					// A failure on any item aborts the handler, while attachments already replaced
					// for earlier items keep their encrypted content.
					throw new SException(SExceptionInfoXDS.UnexpectedErrorWhilePerformingXCARetrieve,e.getMessage());
				}
			}

		}
		
		// fileName is null only when the cache entry supplied no Name, and then no headers are
		// added. addHeader adds values alongside existing ones rather than replacing them.
		if(fileName != null){
			trans.data().httpRsp().addHeader("MIME-Version", "1.0");
			trans.data().httpRsp().addHeader("Content-Transfer-Encoding", "binary");
			trans.data().httpRsp().addHeader("Content-Disposition", "attachment; filename=" + fileName);
		if(modifyHeader){
			trans.data().httpRsp().addHeader("Content-Type", "application/octet-stream");
		}
	}
		// sync the attachment part changes (and the SOAPMessage) back to http
		trans.data().forceRspSaveChanges(true);

		return HandlerTerminationCondition.CONTINUE;
	}

	/**
	 * Encrypts for the recipient certificate with DENEncryption. It is used when the assertion
	 * value parsed as X.509, and the result replaces the attachment content.
	 */
	public static byte[] encrpyt(byte[] attachment, X509Certificate cert)
			throws Exception {
		DENEncryption enc = new DENEncryption();
		byte[] encsign = enc.encrypt(attachment, cert);
		return encsign;
	}
	
	/**
	 * Encrypts for a bare RSA key, passing a fixed one-byte array as the third argument; used for
	 * the fallback key format.
	 */
	public static byte[] encrpyt(byte[] attachment, PublicKey key)
			throws Exception {
		DENEncryption enc = new DENEncryption();
		byte[] encsign = enc.encrypt(attachment, (RSAPublicKey)key,new byte[] {0x00});
		return encsign;
	}

	/** helper method to get the assertion container for the request **/
	protected SAMLAssertionContainer assertionContainerNN(final SusiTransactionInstance trans) throws SException {
		// The container is read from the transaction data cache under the key
		// SAMLAssertionContainer.
		SAMLAssertionContainer aContainer = (SAMLAssertionContainer) trans.data().getCachedObject("SAMLAssertionContainer");
	
		if (aContainer == null) {
			throw new InternalExternalException(
					new SException(SExceptionInfoWSSE.SAMLAssertionContainerIsNull,  "unable to validate the assertions", handler().buildCfgHierarchyInfo()),
					SExceptionInfoWSSE.WSSE_InvalidSecurity);
		}
		// An empty container is rejected separately, with a different error code from the null
		// case.
		if (aContainer.list().size() == 0) {
			throw new InternalExternalException(
					new SException(SExceptionInfoWSSE.NOAssertionAvailableToValidate, handler().getKey(),
							handler().buildCfgHierarchyInfo()), SExceptionInfoWSSE.WSSE_InvalidSecurity);
		}

		return aContainer;
	}

	
	
	/**
	 * Finds the attachment for one document UID. The result is an AttachmentPart or a byte copy,
	 * as returnAttachmentPart chooses; decoded bytes for an inline document; or null when the body
	 * has no Document elements.
	 */
	public static Object attachmentForDocUUID(SOAPMessage soap, String UUID, STL log, boolean returnAttachmentPart) throws SException {
		/* find suitable  attachment */
		log.trace("XdsDoc attachmentForDocUUID :" + UUID);

		if (soap == null) {
			throw new SException(SExceptionInfoSoap.SOAPMessageIsNull, log.getActIdent().toString());
		}

		Element body;
		try {
			body = soap.getSOAPBody();
		} catch (SOAPException e) {
			throw new SException(SExceptionInfoSoap.UnableToGetSoapBodyFromRqMessage, log.getActIdent().toString());
		}
		// Collects every XDS-b Document element anywhere in the SOAP body, one per returned
		// DocumentResponse.
		NodeList nl = body.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", "Document");
		// can be missing in case of error or if the repo is sending no doc back
		if ((nl == null) || (nl.getLength() == 0)) {
			log.debug("XdsDoc attachmentForDocUUID NodeList == NULL for NS 'urn:ihe:iti:xds-b:2007' and localName 'Document' return null");
			return null;
		}
		{
			int len = nl.getLength();
			log.debug("XdsDoc attachmentForDocUUID 'Document' NodeList len :" + len);
			for (int i = 0; i < len; i++) {
				Element elemDoc = (Element) nl.item(i);
				// only the Document of the DocumentResponse whose DocumentUniqueId is the UUID
				NodeList uidElems = ((Element) elemDoc.getParentNode()).getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", "DocumentUniqueId");
				if (uidElems.getLength() == 0 || !uidElems.item(0).getTextContent().trim().equals(UUID))
					continue;
				log.trace("XdsDoc attachmentForDocUUID UUID from Document Elem '" + UUID + "' matches UUID '" + UUID
						+ "', read Attach with includeHref");

				NodeList nlInculde = elemDoc.getElementsByTagNameNS("http://www.w3.org/2004/08/xop/include", "Include");
				if ((nlInculde == null) || (nlInculde.getLength() == 0)) {
					log.trace("XdsDoc attachmentForDocUUID 'nlInculde == NULL OR nlInculde.getLength() == 0' for NS 'http://www.w3.org/2004/08/xop/include' and localName 'Include' -> decode Base64 from Document");
					
					// With no XOP Include the document text is inline Base64, decoded and returned
					// as bytes whatever returnAttachmentPart says.
					String doc = elemDoc.getFirstChild().getNodeValue();
					return (byte[])new Base64().decode(doc);
					
				}

				int lenNInclude = nlInculde.getLength();
				// Exactly one Include per Document is accepted.
				if (lenNInclude > 1) {
					throw new SException(SExceptionInfoXDS.MultipleIncludeElementsFoundForOneDoc,
							"NS 'http://www.w3.org/2004/08/xop/include' and localName 'Include' - for UUID :" + UUID,
							log.getActIdent().toString());
				}

				Element elemInclude = (Element) nlInculde.item(0);
				String hrefID = elemInclude.getAttribute("href");
				if ((hrefID == null) || (hrefID.length() == 0)) {
					throw new SException(SExceptionInfoXDS.IncludeHrefIsNull, log.getActIdent().toString());
				}
				if (hrefID.startsWith("cid:")) {
					hrefID = hrefID.substring("cid:".length());
				}
				// For example, the href cid:doc1%40host becomes doc1@host before it is compared
				// with Content-IDs.
				hrefID = URLDecoder.decode(hrefID);

				log.debug("XdsDoc attachmentForDocUUID found hrefIDPlain :" + elemInclude.getAttribute("href")
						+ ", hrefIDUsed :" + hrefID);

				Iterator<AttachmentPart> itAttach = soap.getAttachments();
				int countAttachments = 0;
				while (itAttach.hasNext()) {
					AttachmentPart usedAttachPart = itAttach.next();
					countAttachments++;
					if (log.shouldLog().debug()) {
						// The size stays -1 if getSize fails, and it is logged as whole kilobytes
						// by integer division.
						int size = -1;
						try {
							size = usedAttachPart.getSize();
						} catch (Exception e) {
							log.notice(e);
						}
						log.debug("XdsUtil found attachment, contType :" + usedAttachPart.getContentType() + ", contID :"
								+ usedAttachPart.getContentId() + ", size :" + size / 1024 + ".kb, search for hrefID :"
								+ hrefID);
					}
					// An attachment without a Content-ID aborts the search at once, even if a
					// later attachment would have matched.
					if ((usedAttachPart.getContentId() == null)
							|| (usedAttachPart.getContentId().length() == 0)) {
						throw new SException(SExceptionInfoXDS.AttachmentPartContentIDisNull,
								"href is '" + hrefID + "', AttachmentPart.ContentID is null",
								log.getActIdent().toString());
					}

					// A Content-ID equal to the bare href, without angle brackets, is rejected as
					// malformed rather than accepted.
					boolean missingStartEndHref = hrefID.equals(usedAttachPart.getContentId());
					if (missingStartEndHref) {
						throw new SException(SExceptionInfoXDS.IllegalAttachementContentIDMissingStartEnd,
								"href is '" + hrefID + "' but should be '<" + hrefID + ">'",
								log.getActIdent().toString());
					}

					/*
					 * we will match <hrefID> because its a MUST according to
					 * specs we will not handle malformed attachments
					 */
					if (usedAttachPart.getContentId().equals("<" + hrefID + ">")) {
						log.debug("XdsDoc attachmentForDocUUID found matching hrefID :"
								+ usedAttachPart.getContentId() + ", return AttachmentPart....");
						// For example, href cid:doc1 matches the Content-ID <doc1>; the flag then
						// picks the part itself or a byte array from XdsDoc.
						if (returnAttachmentPart) {
							return usedAttachPart;
						} else {
							return XdsDoc.attachmentToByteArray(usedAttachPart, log);
						}
					}
				}
				// No attachment matched this Document's href; the loop moves on to the next
				// Document element.
				log.error("XdsDoc NO attachment found for href :" + hrefID + ", countAttachments :" + countAttachments);
			}
		}
		
		// Reached when no Document carries the UID or none of the matching ones resolved to an
		// attachment.
		throw new SException(SExceptionInfoXDS.IHE_XDSMissingDocument, "for UUID :" + UUID, log.getActIdent().toString());
	
	}

}
