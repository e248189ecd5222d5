/*
 * Holds a code and its scheme and writes them in the quoted form that stored query values use.
 */
package com.lanbelor.xds.query.stored.parameter;

/**
 * A code and its coding scheme, as a stored query parameter value.
 */
public class CodeSchema {

	private String code;
	private String schema;

	public CodeSchema(String code, String schema) {
		this.code = code;
		this.schema = schema;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	/** 'code^^scheme' */
	@Override
	public String toString() {
		// A null schema gives 'code^^'; a null code is written as the text null.
		return "'" + code + "^^" + (schema != null ? schema : "") + "'";
	}
}
