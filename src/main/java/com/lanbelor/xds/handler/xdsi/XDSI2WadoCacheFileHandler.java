/*
 * Makes the handler in the wado subpackage available under the xdsi package, unchanged.
 */
package com.lanbelor.xds.handler.xdsi;

public class XDSI2WadoCacheFileHandler extends com.lanbelor.xds.handler.xdsi.wado.XDSI2WadoCacheFileHandler {

}
