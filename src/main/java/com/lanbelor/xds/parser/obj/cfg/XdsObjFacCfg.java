package com.lanbelor.xds.parser.obj.cfg;

/**
 * How registry objects are built; objects built with it have no XML and take their values from their tag map.
 */
public class XdsObjFacCfg {
}
