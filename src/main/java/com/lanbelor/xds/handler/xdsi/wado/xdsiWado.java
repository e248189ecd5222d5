package com.lanbelor.xds.handler.xdsi.wado;

/**
 * Marks the handlers that answer or forward an imaging retrieve (RAD-69) from a WADO or RAD-69 endpoint.
 */
public interface xdsiWado {
}
