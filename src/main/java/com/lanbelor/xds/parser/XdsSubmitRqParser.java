package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.obj.XdsDoc;

import org.w3c.dom.Element;

/**
 * Reads a submit request (ProvideAndRegisterDocumentSet-b, RegisterDocumentSet-b, UpdateDocumentSet).
 */
public class XdsSubmitRqParser extends XdsSubmitRqQueryRspParser {

	public XdsSubmitRqParser(Element body, STL stl) throws SException {
		super(body, stl);
	}

	/**
	 * the repositoryUniqueId of the first document (firstOnly) or of the first document that has one; null when it has
	 * none (a provide and register names no repository)
	 */
	public String repositoryUid(boolean firstOnly) throws SException {
		for (XdsDoc d : firstOnly && !getDocs().isEmpty() ? getDocs().subList(0, 1) : getDocs())
			if (XdsDoc.T_RepositoryUniqueId.read(d, false) != null)
				return XdsDoc.T_RepositoryUniqueId.read(d, false).value();
		return null;
	}
}
