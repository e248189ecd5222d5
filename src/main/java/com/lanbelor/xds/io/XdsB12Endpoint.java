/*
 * Pairs an XDS.b endpoint's configuration with its assertions. The superclass gets the endpoint's
 * URL and the protocol name for SOAP 1.2, and the accessors return both values as given.
 */
package com.lanbelor.xds.io;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.soap.io.SoapEndpoint;

import org.w3c.dom.Element;

/**
 * An XDS.b SOAP 1.2 endpoint with the security tokens (SAML assertions) to send to it; null when there are none.
 */
public class XdsB12Endpoint extends SoapEndpoint {

	private final WSE wse;
	private final Element[] assertions;

	public XdsB12Endpoint(WSE wse, Element[] assertions) {
		super(wse.url(), "SOAP 1.2 Protocol");
		this.wse = wse;
		this.assertions = assertions;
	}

	public WSE wse() {
		return wse;
	}

	public Element[] assertions() {
		return assertions;
	}
}
