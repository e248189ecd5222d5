package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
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

	/** the repositoryUniqueId of the first document that has one; null, or when mandatory an exception, when none has */
	public String repositoryUid(boolean mandatory) throws SException {
		for (XdsDoc d : getDocs())
			if (XdsDoc.T_RepositoryUniqueId.read(d, false) != null)
				return XdsDoc.T_RepositoryUniqueId.read(d, false).value();
		if (mandatory)
			throw new SException(SExceptionInfoXDS.IHE_XDSUnknownRepositoryId, "no document of the submission names its repository", "XdsSubmitRqParser");
		return null;
	}
}
