/*
 * Immutable holder of the four audit values of a request, set once in the constructor; toString
 * joins them on one line for logs, and an absent value prints as "null".
 */
package com.lanbelor.xds.audit;

/**
 * The audit values of one registry or repository request: who sends it for whom, about which patient.
 */
public class XdsAuditParameter {

	private final String sourceUserId;
	private final String humanRequestor;
	private final String destinationUserId;
	private final String patientId;

	public XdsAuditParameter(String sourceUserId, String humanRequestor, String destinationUserId, String patientId) {
		this.sourceUserId = sourceUserId;
		this.humanRequestor = humanRequestor;
		this.destinationUserId = destinationUserId;
		this.patientId = patientId;
	}

	@Override
	public String toString() {
		return "source=" + sourceUserId + ", requestor=" + humanRequestor + ", destination=" + destinationUserId + ", patient=" + patientId;
	}
}
