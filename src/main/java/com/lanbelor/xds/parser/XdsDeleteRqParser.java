/*
 * Collects the id attribute of every rim ObjectRef under the delete request's root when
 * constructed. The LinkedHashSet keeps the ids in request order and stores a repeated id only
 * once.
 */
package com.lanbelor.xds.parser;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.obj.XdsObjBase;

import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Reads a delete request (ITI-62 RemoveObjectsRequest).
 */
public class XdsDeleteRqParser extends XdsParser {

	private final Set<String> objToRemove = new LinkedHashSet<String>();

	public XdsDeleteRqParser(Element body, STL stl) throws SException {
		super(body, stl);
		for (Element e : descendants(this.body, XdsObjBase.RIM_NS, "ObjectRef"))
			objToRemove.add(e.getAttribute("id"));
	}

	/** the entry UUIDs of the objects to remove */
	public Set<String> objToRemove() {
		return objToRemove;
	}

	@Override
	public String toString() {
		return "XdsDeleteRqParser" + objToRemove;
	}
}
