/*
 * Compiles the XSD and the schematron once, in the constructor; a caller then filters documents
 * with match and checks their XML with validate. match consults the selectors, which the caller
 * adds through the returned live list. validate runs the XSD first, recording each error with the
 * XPath of the element being validated, then runs the schematron, and returns both results in one
 * report.
 */
package com.lanbelor.xds.handler.validation;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.handler.selector.XdsDocumentMetadaSelector;
import com.lanbelor.xds.handler.validation.AttachmentValidatonReport.SchemaError;
import com.lanbelor.xds.handler.validation.AttachmentValidatonReport.SchemaValidationReport;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xml.validation.schematron.svrl.SchematronOutput;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import com.helger.schematron.pure.SchematronResourcePure;

/**
 * Checks a document against an XSD and a schematron (either may be missing). It applies to the document entries that one of its
 * selectors matches, or to all when it has none.
 */
public class AttachmentValidator {

	/**
	 * A property of the JDK's Xerces-based validator that names the DOM element under validation;
	 * the error handler reads it to locate each error.
	 */
	private static final String CURRENT_ELEMENT = "http://apache.org/xml/properties/dom/current-element-node";

	private final String key;
	private final Schema schema;
	private final SchematronResourcePure schematron;
	private final List<XdsDocumentMetadaSelector> xdsDocumentMetadaSelectors = new ArrayList<>();

	public AttachmentValidator(String key, File schematronFile, File schemaFile) throws SAXException {
		this.key = key;
		// A null file skips that check, and an XSD that does not compile makes the constructor
		// throw SAXException.
		this.schema = schemaFile == null ? null : SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaFile);
		this.schematron = schematronFile == null ? null : SchematronResourcePure.fromFile(schematronFile);
		// A schematron that loads but is not valid is rejected here, so validate never runs with a
		// broken one.
		if (schematron != null && !schematron.isValidSchematron()) {
			throw new SAXException("invalid schematron " + schematronFile);
		}
	}

	public String getKey() {
		return key;
	}

	public List<XdsDocumentMetadaSelector> getXdsDocumentMetadaSelectors() {
		// Returns the live list, so adding to it changes which documents match.
		return xdsDocumentMetadaSelectors;
	}

	public boolean match(XdsDoc doc, STL stl) throws SException {
		if (xdsDocumentMetadaSelectors.isEmpty()) {
			return true;
		}
		// Selectors are combined with OR. The first match returns at once, so later selectors are
		// not evaluated and log no debug line.
		for (XdsDocumentMetadaSelector selector : xdsDocumentMetadaSelectors) {
			if (selector.match(doc, stl)) {
				return true;
			}
		}
		return false;
	}

	public AttachmentValidatonReport validate(Document document, STL stl) throws Exception {
		SchemaValidationReport xsd = null;
		if (schema != null) {
			xsd = new SchemaValidationReport();
			List<SchemaError> errors = xsd.getAllErrors();
			// A new Validator is created for each call because a Validator is not thread-safe,
			// while the Schema is shared.
			Validator validator = schema.newValidator();
			validator.setErrorHandler(new ErrorHandler() {
				// Warnings are dropped and never appear in the report.
				public void warning(SAXParseException e) {
				}

				public void error(SAXParseException e) {
					Node at = null;
					try {
						// Reads the element being validated at the moment of the error. If the
						// property is not supported, at stays null and the error is recorded with
						// the path /.
						at = (Node) validator.getProperty(CURRENT_ELEMENT);
					} catch (SAXException e1) {
						stl.debug("no current element: " + e1.getMessage());
					}
					errors.add(new SchemaError(xpath(at), e.getMessage()));
				}

				public void fatalError(SAXParseException e) {
					// Fatal errors are recorded just like ordinary ones.
					error(e);
				}
			});
			// For ordinary errors the handler returns normally, so validation goes on and collects
			// them all.
			validator.validate(new DOMSource(document));
		}
		// Runs even when the XSD check reported errors, so the report can hold both results.
		SchematronOutput sch = schematron == null ? null
				: new SchematronOutput(schematron.applySchematronValidationToSVRL(new DOMSource(document)));
		return new AttachmentValidatonReport(xsd, sch);
	}

	/** /root/child[2]/... of the element, by local names and position among same-named siblings */
	private static String xpath(Node node) {
		StringBuilder sb = new StringBuilder();
		// Climbs from the element up to the document element; the loop stops at the Document node,
		// which is not an element.
		for (Node n = node; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
			int pos = 1;
			// Counts preceding siblings with the same local name, ignoring namespaces; the third
			// entry element under its parent, for example, gives entry[3].
			for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
				if (s.getNodeType() == Node.ELEMENT_NODE && s.getLocalName().equals(n.getLocalName())) {
					pos++;
				}
			}
			// Prepends each step, so the path reads from the root down, for example
			// /ClinicalDocument[1]/component[1].
			sb.insert(0, "/" + n.getLocalName() + "[" + pos + "]");
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}
}
