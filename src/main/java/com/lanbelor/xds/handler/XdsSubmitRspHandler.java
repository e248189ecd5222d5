/*
 * Lets subclasses handle only submit responses. execute filters on the submit action and the
 * response phase, logs a skip otherwise, and delegates to executeSubmitRsp.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

/**
 * Base of the handlers of submit responses: executeSubmitRsp runs for submit actions in the response phase; every
 * other step passes.
 */
public abstract class XdsSubmitRspHandler extends XdsHandler {

	@Override
	public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {
		// Both tests must hold, so the request phase of a submit is skipped, and so is any phase
		// of another action.
		if (!trans.isSubmitAction() || !trans.isResponsePhase()) {
			trans.stl().debug(getName() + " skipped: no submit response (" + trans.data().soapActionRqStr() + ")");
			return HandlerTerminationCondition.CONTINUE;
		}
		return executeSubmitRsp(trans);
	}

	protected abstract HandlerTerminationCondition executeSubmitRsp(XdsTransactionInstance trans) throws SException;
}
