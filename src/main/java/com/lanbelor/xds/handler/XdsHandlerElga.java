/*
 * Gives the consent enforcing handlers one place to get the refusal error; getExternalError only
 * asks the transaction for the deny error of its current action.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

/**
 * What the consent enforcing handlers tell the requester when they refuse.
 */
public final class XdsHandlerElga {

	private XdsHandlerElga() {
	}

	/** the error the requester gets for a refused request of this action (query, retrieve, submit or status update) */
	public static SExceptionInfo getExternalError(XdsTransactionInstance trans) throws SException {
		return trans.getExternalAcsDenyErrorForAction();
	}
}
