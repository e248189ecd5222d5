/*
 * Gives its subclasses the consent document of a submission: getBPPC scans the submitted document
 * entries in order and returns the first whose format code starts with the IHE BPPC prefix.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

/**
 * Base of the handlers of submitted consent documents (BPPC, found by their IHE format code).
 */
public abstract class BPPCBaseHandler extends XdsSubmitRqHandler {

	/** the submitted BPPC document entry */
	public XdsDoc getBPPC(XdsTransactionInstance trans) throws SException {
		for (XdsDoc doc : trans.submitRequestParser().getDocs()) {
			XdsValueClassification format = XdsDoc.T_FormatCode.read(doc, false);
			// Entries without a format code are skipped; when no entry qualifies, a
			// missing-document error is thrown, so the method never returns null.
			if (format != null && format.getNodeRepresentation().startsWith("urn:ihe:iti:bppc"))
				return doc;
		}
		throw new SException(SExceptionInfoXDS.IHE_XDSMissingDocument, "no BPPC document in the submission", handler().buildCfgHierarchyInfo());
	}
}
