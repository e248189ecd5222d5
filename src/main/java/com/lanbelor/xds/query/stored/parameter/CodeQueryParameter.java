package com.lanbelor.xds.query.stored.parameter;

/**
 * A code list parameter of a stored query.
 */
public class CodeQueryParameter {
}
