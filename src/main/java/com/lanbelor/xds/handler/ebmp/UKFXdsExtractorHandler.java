/*
 * Turns a PDF attachment into extra documents through an extractor built in classLoaded from
 * handler attributes, which also fills the code values and flags the other methods read.
 * createDocument loads the PDF, logs its properties, may copy its creation date into the XDS
 * metadata, and returns the byte arrays produced by the extractor's scan. processElement rewrites
 * a new document's format-code Classification and suffixes its name with a 1-based position.
 * processDocument records the given UUIDs as Values in a reference-id-list slot on the original
 * document. The extractor and code values are only set in classLoaded, so it must run before the
 * other methods.
 */
package com.lanbelor.xds.handler.ebmp;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.InternalExternalException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.xds.handler.XdsAppendAssociationHandler;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.values.XdsValueDate;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xds.util.DateFormater;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.soap.AttachmentPart;

import org.apache.commons.lang3.text.StrBuilder;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UKFXdsExtractorHandler extends XdsAppendAssociationHandler {
	/**
	 * processDocument compares this name case-insensitively against existing slots, and uses it
	 * when a new slot has to be created.
	 */
	private static final String referenceIdListSlotName = "urn:ihe:iti:xds:2013:referenceIdList";

	/**
	 * Built once in classLoaded; createDocument passes it the raw PDF bytes to scan.
	 */
	private UKFExtractor extractor;

	/**
	 * These three values, read in classLoaded, replace the nodeRepresentation, the codingScheme
	 * Value and the LocalizedString name of the matching Classification in processElement.
	 */
	private String ukfFormatCode;
	private String ukfFormatCodeSchema;
	private String ukfFormatCodeValue;
	/**
	 * Appended to each UUID in processDocument, so every stored Value is the UUID followed by this
	 * string.
	 */
	private String referenceIdListDomain;

	/**
	 * When true, a failed createDocument throws an SException; when false, the failure is recorded
	 * as a partial warning and createDocument returns null.
	 */
	private boolean errorIfUKFExtractionFails = false;
	// overwrite an existing creation time of the XDS document with the one from the PDF properties
	private boolean overWriteOriginalDocumentMetaData = false;

	/**
	 * Reads every setting from the handler attributes, falling back to the defaults shown. Any
	 * failure is rethrown as CodeSystemException; an unsupported charset name, for example, fails
	 * before the extractor is built.
	 */
	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		try {
			UKFExtractorConfiguration configuration = new UKFExtractorConfiguration();
			configuration.setAddQuietZone(handler().getAttrValBool("addQuietZone", true));
			configuration.setQuietZoneLength(handler().getAttrValInt("quietZoneLength", 5));
			configuration.setConversionPPI(handler().getAttrValInt("conversionPPI", 600));
			configuration.setConvertToImageIfNoResultFound(handler().getAttrValBool("convertToImageIfNoResultFound", true));
			configuration.setContentCharset(Charset.forName(handler().getAttrVal("UKFContentCharset", "ISO-8859-1")));
			// Only an explicitly configured GSExecFile is passed on; otherwise the configuration
			// keeps whatever value it already has.
			if (handler().getAttrVal("GSExecFile") != null) {
				configuration.setGsExecFile(new File(handler().getAttrVal("GSExecFile")));
			}
			extractor = new UKFExtractor(configuration);

			ukfFormatCode = handler().getAttrVal("ukfFormatCode", "urn:sgb5.de:ig:Medikationsplan:2017:ukf");
			ukfFormatCodeSchema = handler().getAttrVal("ukfFormatCodeSchema", "1.2.276.0.76.3.1.254.12.5.0.1");
			ukfFormatCodeValue = handler().getAttrVal("ukfFormatCodeValue", "Bundesmedikationsplan");
			referenceIdListDomain = handler().getAttrVal("referenceIdListDomain", "^^^&&ISO^urn:aok:gen:2018:bmp:ukf:XFRM^&&ISO");

			errorIfUKFExtractionFails = handler().getAttrValBool("errorIfUKFExtractionFails", false);
			overWriteOriginalDocumentMetaData = handler().getAttrValBool("overWriteOriginalDocumentMetaData", false);
		} catch (Exception e) {
			throw new CodeSystemException("An error happened when loading the extractor configuration", e);
		}
	}

	@Override
	protected String getOriginalDocumentMimeType() {
		return "application/pdf";
	}

	@Override
	protected String getNewDocumentMimeType() {
		return "application/ukf+xml";
	}

	/**
	 * Works on one new document element; index is its position and is used only for the name
	 * suffix.
	 */
	@Override
	protected void processElement(Element newDoc, int index) {
		// Only direct Classification children are considered, so deeper ones are ignored; a null
		// list means newDoc was null.
		List<Element> list = getImmediateElementChildren(newDoc, "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Classification");
		if (list != null) {
			// Only the first Classification with this scheme is changed, because its branch ends
			// with a break.
			for (Element elt : list) {
				if ("urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d".equals(elt.getAttribute("classificationScheme"))) {
					elt.getAttributeNode("nodeRepresentation").setNodeValue(ukfFormatCode);

					// This is a descendant search; the first codingScheme slot that has at least
					// one Value gets the schema, and the loop stops there.
					NodeList slotElts = elt.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Slot");
					for (int j = 0; j < slotElts.getLength(); j++) {
						Element slotElt = (Element) slotElts.item(j);
						if ("codingScheme".equals(slotElt.getAttribute("name"))) {
							NodeList valueListElts = slotElt.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ValueList");
							if (valueListElts.getLength() > 0) {
								NodeList valueElts = ((Element) valueListElts.item(0)).getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Value");
								if (valueElts.getLength() > 0) {
									valueElts.item(0).setTextContent(ukfFormatCodeSchema);
									break;
								}
							}
						}
					}

					// change also the Name
					NodeList nameElts = elt.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Name");
					// Only the first LocalizedString of the first Name inside the Classification
					// is updated.
					if (nameElts.getLength() > 0) {
						NodeList localizedStringElts = ((Element) nameElts.item(0)).getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0",
								"LocalizedString");
						if (localizedStringElts.getLength() > 0) {
							((Element) localizedStringElts.item(0)).getAttributeNode("value").setNodeValue(ukfFormatCodeValue);
						}
					}
					break;
				}
			}
		}

		// The document's own name is changed only when there is exactly one direct Name holding
		// exactly one LocalizedString; for example, index 0 turns "Plan" into "Plan - 1".
		List<Element> nameList = getImmediateElementChildren(newDoc, "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Name");
		if (nameList != null && nameList.size() == 1) {
			NodeList localizedStringList = nameList.get(0).getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "LocalizedString");
			if (localizedStringList != null && localizedStringList.getLength() == 1) {
				Element localizedString = (Element) localizedStringList.item(0);
				if (localizedString.getAttribute("value") != null) {
					localizedString.setAttribute("value", localizedString.getAttribute("value") + " - " + (index + 1));
				}
			}
		}
	}

	/**
	 * A null list leaves originalDoc untouched; an empty list can still create an empty slot and
	 * ValueList.
	 */
	@Override
	protected void processDocument(Element originalDoc, List<String> documentUUIDs) {
		if (documentUUIDs != null) {

			Element referenceIdListSlotElement = null;
			// The search covers originalDoc and its descendants and ignores case,
			// so a matching slot there is reused.
			NodeList slots = originalDoc.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Slot");
			for (int i = 0; i < slots.getLength(); i++) {
				Element slot = (Element) slots.item(i);
				if (referenceIdListSlotName.equalsIgnoreCase(slot.getAttribute("name"))) {
					referenceIdListSlotElement = slot;
					break;
				}
			}

			// A missing slot is created and inserted as the first child of originalDoc, ahead of
			// all existing children.
			if (referenceIdListSlotElement == null) {
				referenceIdListSlotElement = originalDoc.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Slot");
				referenceIdListSlotElement.setAttribute("name", referenceIdListSlotName);
				originalDoc.getOwnerDocument().adoptNode(referenceIdListSlotElement);
				originalDoc.insertBefore(referenceIdListSlotElement, originalDoc.getFirstChild());
			}

			Element valueListElement = null;
			NodeList valueListNodes = referenceIdListSlotElement.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ValueList");
			// An existing ValueList is reused, so the new Values are appended after those already
			// present.
			if (valueListNodes != null && valueListNodes.getLength() > 0) {
				valueListElement = (Element) valueListNodes.item(0);
			} else {
				valueListElement = originalDoc.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ValueList");
				originalDoc.getOwnerDocument().adoptNode(valueListElement);
				referenceIdListSlotElement.appendChild(valueListElement);
			}

			// Values are added in list order, and duplicate UUIDs give duplicate Values.
			for (String uuid : documentUUIDs) {
				Element valueElement = originalDoc.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Value");
				originalDoc.getOwnerDocument().adoptNode(valueElement);
				valueListElement.appendChild(valueElement);
				valueElement.setTextContent(uuid + referenceIdListDomain);
			}
		}
	}

	/**
	 * Returns the extractor's output for the PDF attachment, or null when any step fails and
	 * errorIfUKFExtractionFails is false.
	 */
	@Override
	protected List<byte[]> createDocument(XdsTransactionInstance transaction, XdsDoc document, AttachmentPart attachment)
			throws SException {
		List<byte[]> ret = null;

		// try-with-resources closes the loaded PDF on every path; the raw bytes are read a second
		// time for the scan.
		try (PDDocument pdDocument = PDDocument.load(attachment.getRawContentBytes())) {
			transaction.stl().addContent(STLLevel.INFO, new STLContentString(toString(pdDocument), "PDF Properties"));

			transaction.stl().info("Setting the creationDate provided in the PDF Document Properties, "
					+ (overWriteOriginalDocumentMetaData ? "" : "DO NOT") + " overwrite existing value.");
			// creationTime is replaced only when it is absent or overwriting is enabled, and even
			// then only when the PDF carries a creation date.
			XdsValueDate creationDateMD = XdsDoc.T_CreationTime.read(document, false);
			if (creationDateMD == null || overWriteOriginalDocumentMetaData) {
				Calendar creationDate = null;
				if (pdDocument.getDocumentInformation() != null) {
					creationDate = pdDocument.getDocumentInformation().getCreationDate();
				}
				if (creationDate != null) {
					transaction.stl().info("Set creation date/time " + creationDate);
					// Removing the slot first keeps a single creationTime when an existing value
					// is overwritten.
					document.removeSlot(XdsDoc.T_CreationTime, transaction.stl());
					document.addSlot("creationTime", DateFormater.formatDate(creationDate));
				}
			}

			// If the scan fails, ret stays null, but the creation date set above remains in the
			// metadata.
			ret = extractor.scan(attachment.getRawContentBytes(), transaction.stl());

		} catch (Exception e) {
			// The catch takes every exception, including a PDF that cannot be loaded, not only
			// extraction errors.
			if (errorIfUKFExtractionFails) {
				throw new SException(SExceptionInfoXDS.UKFConversionError, "UKF DataMatrix could not be parsed!",
						transaction.actHandlerExecuted().buildCfgHierarchyInfo(), e);
			}

			// On this path the warning is attached to the transaction and processing continues
			// with a null result.
			transaction.addPartialException(
					new InternalExternalException(
							new SException(SExceptionInfoXDS.UKFConversionWarning, "UKF DataMatrix could not be parsed!",
									transaction.actHandlerExecuted().buildCfgHierarchyInfo(), e),
							SExceptionInfoXDS.UKFConversionWarning));
		}

		return ret;
	}

	/**
	 * Formats the PDF properties one per line for the transaction log; a null document gives an
	 * empty string, and missing dates print as empty.
	 */
	private static String toString(PDDocument document) {
		StrBuilder sb = new StrBuilder();
		if (document != null) {
			sb.appendln("Page Count=" + document.getNumberOfPages());
			PDDocumentInformation info = document.getDocumentInformation();
			if (info != null) {
				sb.appendln("Title=" + info.getTitle());
				sb.appendln("Author=" + info.getAuthor());
				sb.appendln("Subject=" + info.getSubject());
				sb.appendln("Keywords=" + info.getKeywords());
				sb.appendln("Creator=" + info.getCreator());
				sb.appendln("Producer=" + info.getProducer());
				sb.appendln("Creation Date=" + (info.getCreationDate() != null ? info.getCreationDate().getTime() : ""));
				sb.appendln("Modification Date=" + (info.getModificationDate() != null ? info.getModificationDate().getTime() : ""));
				sb.appendln("Trapped=" + info.getTrapped());
			}
		}

		return sb.toString();
	}

	/**
	 * Collects direct element children whose local name matches; the namespace is only checked for
	 * null, not compared. Returns null if any argument is null, otherwise a list that may be
	 * empty.
	 */
	private static List<Element> getImmediateElementChildren(Element root, String namespace, String name) {
		List<Element> ret = null;
		if (root != null && root.getChildNodes() != null && namespace != null && name != null) {
			ret = new ArrayList<Element>();
			for (int i = 0; i < root.getChildNodes().getLength(); i++) {
				if (root.getChildNodes().item(i).getNodeType() == Node.ELEMENT_NODE) {
					Element elt = (Element) root.getChildNodes().item(i);
					if (name.equals(elt.getLocalName())) {
						ret.add(elt);
					}
				}
			}
		}

		return ret;
	}
}
