/*
 * Filters the request's SAML assertions either by a configured type list or by whether they carry
 * a responding community id, and caches the result. It runs in every phase and always continues.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Puts the request's treatment assertions into the transaction cache (XdsQueryHandler.TREATMENT_ASSERTIONS), where the
 * XCA, metadata cache and consent handlers read them: the assertions of the issuers the attribute assertionType names
 * (comma separated), or without it those that name a responding community.
 */
public class XdsRqTreatmentAssertion extends XdsHandler {

	private List<String> types;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		String[] t = handler().getAttrValStrgA("assertionType");
		// A null value here (attribute absent) makes execute fall back to the community-id test. A
		// list built from an empty array would match no assertion at all.
		types = t != null ? Arrays.asList(t) : null;
	}

	@Override
	public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {
		List<WrappedSAMLAssertion> l = new ArrayList<WrappedSAMLAssertion>();
		// When the request carries no assertion elements the loop is skipped, but an empty list is
		// still stored, so readers of the cache always find a list.
		if (trans.assertionElements4WSE(null) != null)
			for (WrappedSAMLAssertion a : trans.assertionContainerNN().list())
				if (types != null ? types.contains(a.type()) : SAMLAssertionReader.BES_RSP_COMMUNITY_ID.read(a, false) != null)
					l.add(a);
		trans.stl().debug(l.size() + " treatment assertions: " + l);
		trans.data().storeCachedObject(XdsQueryHandler.TREATMENT_ASSERTIONS, l);
		return HandlerTerminationCondition.CONTINUE;
	}
}
