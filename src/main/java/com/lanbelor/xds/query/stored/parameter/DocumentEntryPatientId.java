/*
 * Wraps the patient id in CX form; value() and toString() both return it unchanged, null included.
 */
package com.lanbelor.xds.query.stored.parameter;

/**
 * The patient id (CX) parameter of a stored query.
 */
public class DocumentEntryPatientId {

	private final String patientIdCx;

	public DocumentEntryPatientId(String patientIdCx) {
		this.patientIdCx = patientIdCx;
	}

	public String value() {
		return patientIdCx;
	}

	@Override
	public String toString() {
		return patientIdCx;
	}
}
