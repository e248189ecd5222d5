/*
 * Holds the registry's Approved and Deprecated status URNs as constants, plus an array of both for
 * queries that should not filter by status. The private constructor keeps the class from being
 * instantiated.
 */
package com.lanbelor.xds.metadata;

/**
 * Identifiers of the registry's object statuses, as stored-query status filters.
 */
public final class Identifier {

	public static final String STATUS_APPROVED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved";
	public static final String STATUS_DEPRECATED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated";

	/** every status: no restriction */
	public static final String[] Status_All = { STATUS_APPROVED, STATUS_DEPRECATED };

	private Identifier() {
	}
}
