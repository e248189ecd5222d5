/*
 * Names the three parts of a coded value a resolver can return.
 */
package com.lanbelor.xds.cfg;

/**
 * Which part of a coded value a values resolver returns.
 */
public enum ClassificationAttribute {
	NODE_REPRESENTATION, VALUE, SCHEMAS
}
