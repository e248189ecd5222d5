/*
 * Wraps each DocumentResponse element read through XdsObjBase.children of the response root as an
 * XdsRetrieveItemRsp when constructed. status builds a new XdsStatusParser over the same root on
 * every call, so a response without a status throws only then, not at construction.
 */
package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.XdsRetrieveItemRsp;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads a retrieve response (RetrieveDocumentSetResponse).
 */
public class XdsRetrieveRspParser extends XdsParser {

	private final List<XdsRetrieveItemRsp> items = new ArrayList<XdsRetrieveItemRsp>();

	public XdsRetrieveRspParser(Element body, STL stl) throws SException {
		super(body, stl);
		for (Element e : XdsObjBase.children(this.body, "DocumentResponse"))
			items.add(new XdsRetrieveItemRsp(e));
	}

	public List<XdsRetrieveItemRsp> items() {
		return items;
	}

	public XdsStatusParser status() throws SException {
		return new XdsStatusParser(body, stl);
	}
}
