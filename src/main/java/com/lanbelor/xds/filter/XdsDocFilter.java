/*
 * Decides whether a document passes a selector: filter resolves one metadata value through the
 * inherited resolver, tests it against the configured list and logs the outcome.
 */
package com.lanbelor.xds.filter;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.cfg.XdsValuesResolver;

import java.util.Arrays;

/**
 * A document metadata selector: the value the resolver's "attribute" gives (e.g. DOC.classCode) matches one of the
 * comma separated "values".
 */
public class XdsDocFilter extends XdsValuesResolver {

	private static final long serialVersionUID = 1L;

	public boolean filter(SusiTransactionData data, Object dataMap, STL stl) throws CodeSystemException {
		try {
			String value = resolveValue(data, dataMap, stl);
			// The test is exact, case-sensitive equality with one list entry; a value that could
			// not be resolved (null) never matches.
			boolean match = value != null && Arrays.asList(getAttrValStrgANotNull("values")).contains(value);
			stl.debug("selector " + getKey() + ": '" + value + "' " + (match ? "matches" : "does not match"));
			return match;
		} catch (SException e) {
			// Read failures are rethrown as CodeSystemException, carrying the selector key and the
			// original cause.
			throw new CodeSystemException("selector " + getKey() + " can not read the metadata: " + e.getMessage(), e);
		}
	}
}
