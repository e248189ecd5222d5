/*
 * Lets subclasses handle only submit requests. execute checks the action and the phase, logs a
 * skip otherwise, and delegates to executeSubmitRq.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

/**
 * Base of the handlers of submit requests: executeSubmitRq runs for submit actions in the request phase; every
 * other request passes.
 */
public abstract class XdsSubmitRqHandler extends XdsHandler {

	@Override
	public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {
		// Both tests must hold, so a submit in the response phase and a query in the request phase
		// are both skipped.
		if (!trans.isSubmitAction() || !trans.isRequestPhase()) {
			trans.stl().debug(getName() + " skipped: no submit request (" + trans.data().soapActionRqStr() + ")");
			return HandlerTerminationCondition.CONTINUE;
		}
		return executeSubmitRq(trans);
	}

	protected abstract HandlerTerminationCondition executeSubmitRq(XdsTransactionInstance trans) throws SException;
}
