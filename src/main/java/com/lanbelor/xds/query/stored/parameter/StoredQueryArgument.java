/*
 * Pairs a slot name, which may be null, with its value texts.
 */
package com.lanbelor.xds.query.stored.parameter;

/**
 * A value list parameter of a stored query; the name may be left to the query that uses it.
 */
public class StoredQueryArgument {

	private final String name;
	private final String[] values;

	public StoredQueryArgument(String name, String[] values) {
		this.name = name;
		this.values = values;
	}

	public String name() {
		return name;
	}

	/**
	 * Returns the held array itself, so changes the caller makes to it show in this argument.
	 */
	public String[] values() {
		return values;
	}
}
