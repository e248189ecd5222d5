package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;

import org.w3c.dom.Element;

/**
 * Reads a submit request (ProvideAndRegisterDocumentSet-b, RegisterDocumentSet-b, UpdateDocumentSet).
 */
public class XdsSubmitRqParser extends XdsSubmitRqQueryRspParser {

	public XdsSubmitRqParser(Element body, STL stl) throws SException {
		super(body, stl);
	}
}
