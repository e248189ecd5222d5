/*
 * Routes each XDS handler step to one of two subclass hooks, chosen first by whether the action is
 * a query and then by the phase. Any step that fits neither hook continues the handler chain
 * untouched.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

/**
 * Base of the handlers of query responses and submit requests: executeQueryRsp runs for query actions in the
 * response phase, executeSubmitRq for the other actions in the request phase.
 */
public abstract class XdsQueryRspSubmitRqHandler extends XdsHandler {

	@Override
	public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {
		// A query action never reaches executeSubmitRq, even in the request phase; it continues
		// there instead.
		if (trans.isQueryAction())
			return trans.isResponsePhase() ? executeQueryRsp(trans) : HandlerTerminationCondition.CONTINUE;
		return trans.isRequestPhase() ? executeSubmitRq(trans) : HandlerTerminationCondition.CONTINUE;
	}

	protected abstract HandlerTerminationCondition executeQueryRsp(XdsTransactionInstance trans) throws SException;

	protected abstract HandlerTerminationCondition executeSubmitRq(XdsTransactionInstance trans) throws SException;
}
