/*
 * Resolves a configured endpoint once, at class load, and sets it as the transaction's forward
 * target on each submit request. Every other step passes on unchanged.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

/**
 * Directs a submit request that came to the repository side to the registry: with the endpoint that the attribute
 * "registryWse" names, the request is forwarded there instead of to the service's endpoint.
 */
public class XdsRep2RegWSESetup extends XdsHandler {

	private WSE registryWse;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		String key = handler().getAttrVal("registryWse");
		// Without the attribute the field stays null, and execute then passes every transaction
		// through without touching it.
		registryWse = key != null ? handler().filter().wsEndoint(key) : null;
	}

	@Override
	public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {
		if (registryWse != null && trans.isSubmitAction() && trans.isRequestPhase()) {
			trans.stl().debug("forward the submission to the registry " + registryWse);
			trans.setForwardTo(registryWse, null, null, null);
		}
		// The handler always continues, so later handlers still run after the forward target has
		// been set.
		return HandlerTerminationCondition.CONTINUE;
	}
}
