/*
 * Reads the status attribute and the registry errors of a response when constructed, turning each
 * RegistryError into an SException. The status comes from the root itself when it has a status
 * attribute, and otherwise from the first rs RegistryResponse under it. success, partialSuccess
 * and failed test only the suffix of that value. The three-argument constructor runs the plain one
 * and can then wrap every received error as this gateway's XDSRegistryError.
 */
package com.lanbelor.xds.parser;

import com.lanbelor.exception.InternalExternalException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoBase;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.xds.parser.obj.XdsObjBase;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads the status and the registry errors of a registry response (RegistryResponse, or a response that has one
 * or carries the status itself, as AdhocQueryResponse and RetrieveDocumentSetResponse do).
 */
public class XdsStatusParser {

	public enum XdsRspStatus {
		Success, Failed, PartialSuccess
	}

	private final Element root;
	private final String status;
	private final List<SException> errors = new ArrayList<SException>();

	public XdsStatusParser(Element body, STL stl) throws SException {
		// Accepts either a SOAP Body or the element inside it. A Body with no child element gives
		// null and the "no registry response received" error.
		root = XdsParser.bodyRoot(body);
		if (root == null)
			throw new SException(SExceptionInfoXDS.IHE_XDSRegistryError, "no registry response received", "XdsStatusParser");
		Element rsp = root;
		// A root carrying its own status attribute is read directly. Otherwise the search covers
		// the root and everything below it, and takes the first RegistryResponse in document
		// order.
		if (!root.hasAttribute("status")) {
			List<Element> l = XdsParser.descendants(root, XdsParser.RS_NS, "RegistryResponse");
			if (l.isEmpty())
				throw new SException(SExceptionInfoXDS.IHE_XDSRegistryError, "no registry response status in " + root.getLocalName(), "XdsStatusParser");
			rsp = l.get(0);
		}
		status = rsp.getAttribute("status");
		// Errors are kept in list order, then in document order within each list.
		for (Element list : XdsObjBase.children(rsp, "RegistryErrorList"))
			for (Element e : XdsObjBase.children(list, "RegistryError"))
				errors.add(toException(e));
		stl.debug("registry response status " + status + ", " + errors.size() + " errors");
	}

	private static SException toException(Element e) {
		String code = e.getAttribute("errorCode");
		// A known code maps to its predefined info. An unknown code gets a new info whose level
		// follows the severity suffix: a value ending in "Warning" gives WARN, one ending in
		// "Info" gives INFO, and anything else, including a missing severity, gives ERROR.
		SExceptionInfo info = SExceptionInfoBase.exceptionInfoForCode(code);
		if (info == null) {
			String severity = e.getAttribute("severity");
			STLLevel level = severity.endsWith("Warning") ? STLLevel.WARN : severity.endsWith("Info") ? STLLevel.INFO : STLLevel.ERROR;
			info = new SExceptionInfo(level, code, e.getAttribute("codeContext"));
		}
		// codeContext becomes the exception text and the location attribute its location.
		return new SException(info, e.getAttribute("codeContext"), e.getAttribute("location"));
	}

	public boolean success() {
		// The colon is part of the test, so only a value ending in ":Success" passes. An empty or
		// unknown status makes success, partialSuccess and failed all return false.
		return status.endsWith(":Success");
	}

	public boolean partialSuccess() {
		return status.endsWith(":PartialSuccess");
	}

	public boolean failed() {
		return status.endsWith(":Failure");
	}

	public XdsRspStatus status() {
		// Any status that is neither Success nor PartialSuccess maps to Failed, including an empty
		// or unknown one for which failed() returns false.
		return success() ? XdsRspStatus.Success : partialSuccess() ? XdsRspStatus.PartialSuccess : XdsRspStatus.Failed;
	}

	public String statusStr() {
		return status;
	}

	public List<SException> registryErrors() {
		return errors;
	}

	public Element getBodyRootElement() {
		return root;
	}

	@Override
	public String toString() {
		// Gives the status followed by each error message in brackets, e.g. "...:Failure [msg1]
		// [msg2]".
		StringBuilder b = new StringBuilder(status);
		for (SException e : errors)
			b.append(" [").append(e.getMessage()).append("]");
		return b.toString();
	}

	/**
	 * @param returnReceivedXdsException true: the registry errors keep the code they were received with; false: each is
	 *          reported as this gateway's XDSRegistryError, the received one as its internal cause
	 */
	public XdsStatusParser(Element body, STL stl, boolean returnReceivedXdsException) throws SException {
		this(body, stl);
		if (!returnReceivedXdsException)
			errors.replaceAll(e -> new InternalExternalException(e, SExceptionInfoXDS.IHE_XDSRegistryError));
	}
}
