/*
 * Reads one tag's value from an object. The implementations are lambdas built by XdsTagReaderFac.
 */
package com.lanbelor.xds.parser.tagreader;

import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.values.XdsValue;
import com.lanbelor.xds.parser.tags.XdsTagBase;

/**
 * Reads one kind of metadata attribute from a registry object's XML; null when absent.
 */
public interface XdsTagReader<V extends XdsValue<?>> {

	V read(XdsObjBase obj, XdsTagBase<V> tag) throws Exception;
}
