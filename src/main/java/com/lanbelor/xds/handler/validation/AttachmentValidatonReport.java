/*
 * Carries one validator's results back to the caller. AttachmentValidator fills a
 * SchemaValidationReport's list while validating, then pairs it with the schematron output in a
 * report with final fields whose toString prints both.
 */
package com.lanbelor.xds.handler.validation;

import com.lanbelor.xml.validation.schematron.svrl.SchematronOutput;

import java.util.ArrayList;
import java.util.List;

/** The outcome of one validator for one document: the XSD errors and the schematron SVRL (each null when not checked). */
public class AttachmentValidatonReport {

	/** An XSD error: where (XPath of the element) and why. */
	public static class SchemaError {
		private final String xpath;
		private final String cause;

		/**
		 * Package-private, so only validation code in this package creates errors.
		 */
		SchemaError(String xpath, String cause) {
			this.xpath = xpath;
			this.cause = cause;
		}

		public String getXpath() {
			return xpath;
		}

		public String getCause() {
			return cause;
		}

		@Override
		public String toString() {
			return xpath + ": " + cause;
		}
	}

	/** The errors of the XSD validation, in the order they were found. */
	public static class SchemaValidationReport {
		private final List<SchemaError> errors = new ArrayList<>();

		/**
		 * Returns the live list, not a copy; the validator's error handler appends to it during
		 * validation.
		 */
		public List<SchemaError> getAllErrors() {
			return errors;
		}

		@Override
		public String toString() {
			// Prints as XSD [path: cause, ...] using SchemaError.toString; an empty report prints
			// XSD [].
			return "XSD " + errors;
		}
	}

	private final SchemaValidationReport schemaValidationReport;
	private final SchematronOutput schematronValidationReport;

	/**
	 * Either argument may be null when the validator has no XSD or no schematron.
	 */
	AttachmentValidatonReport(SchemaValidationReport schemaValidationReport, SchematronOutput schematronValidationReport) {
		this.schemaValidationReport = schemaValidationReport;
		this.schematronValidationReport = schematronValidationReport;
	}

	public SchemaValidationReport getSchemaValidationReport() {
		return schemaValidationReport;
	}

	public SchematronOutput getSchematronValidationReport() {
		return schematronValidationReport;
	}

	@Override
	public String toString() {
		// A null part prints as null; an XSD-only validator with no errors prints XSD [], null.
		return schemaValidationReport + ", " + schematronValidationReport;
	}
}
