/*
 * Reads the first rim AdhocQuery of a query request into an XdsQueryRq at construction, and fails
 * with UnableToParseXDSQueryRq when there is none. getPatientID and setPatientID walk
 * PATIENT_PARAMS in the same order. setPatientID writes straight into the request DOM, so the
 * message that is later forwarded carries the new value.
 */
package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.XdsQuery;
import com.lanbelor.xds.parser.obj.XdsQueryRq;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads a stored query request (AdhocQueryRequest).
 */
public class XdsQueryRqParser extends XdsParser {

	/**
	 * The order sets priority. A query carrying both the document entry and the submission set
	 * patient id parameters is read and rewritten through the document entry one.
	 */
	private static final String[] PATIENT_PARAMS = { "$XDSDocumentEntryPatientId", "$XDSSubmissionSetPatientId", "$XDSFolderPatientId", "$patientId" };

	private final XdsQueryRq queryRq;

	public XdsQueryRqParser(Element body, STL stl) throws SException {
		super(body, stl);
		List<Element> q = descendants(this.body, XdsObjBase.RIM_NS, "AdhocQuery");
		if (q.isEmpty())
			throw new SException(SExceptionInfoXDS.UnableToParseXDSQueryRq, "no AdhocQuery", "XdsQueryRqParser");
		// Only the first AdhocQuery found is used, and any others are ignored.
		queryRq = new XdsQueryRq(new XdsQuery(q.get(0)));
	}

	public XdsQueryRq getQueryRq() {
		return queryRq;
	}

	/** the patient id parameter of the query, or null */
	@Override
	public String getPatientID(Object pidResolver) throws SException {
		try {
			for (String p : PATIENT_PARAMS) {
				String v = queryRq.getQuery().param(p);
				if (v != null)
					return v;
			}
			return null;
		} catch (Exception e) {
			throw new SException(SExceptionInfoXDS.UnableToParseXDSQueryRq, e.getMessage(), "XdsQueryRqParser", e);
		}
	}

	/**
	 * Sets the value of the query's patient id parameter (the first of $XDSDocumentEntryPatientId,
	 * $XDSSubmissionSetPatientId, $XDSFolderPatientId, $patientId it has) to the text given, as it is (quoted or not).
	 *
	 * @throws SException when the query has no patient id parameter
	 */
	public void setPatientID(String pid, STL stl) throws SException {
		Element query = queryRq.getQuery().getXmlRef();
		for (String p : PATIENT_PARAMS) {
			Element slot = XdsObjBase.slot(query, p);
			// A name with no slot yields an empty list, so the loop moves on to the next parameter
			// name.
			List<Element> values = slot == null ? List.of() : XdsObjBase.children(XdsObjBase.children(slot, "ValueList").get(0), "Value");
			if (!values.isEmpty()) {
				// Only the first Value is replaced, and any further values of the slot stay.
				// Logging goes to the stl argument, not the parser's own field.
				values.get(0).setTextContent(pid);
				stl.debug(p + " set to " + pid);
				return;
			}
		}
		throw new SException(SExceptionInfoXDS.UnableToGetPatientIDFromStoredQRq, "the query " + queryRq.getStoredQueryName() + " has no patient id parameter",
				"XdsQueryRqParser");
	}
}
