/*
 * Stamps a responding community's id onto a parsed response, editing it in place and logging once.
 * The query overload writes a home attribute on each registry object and object reference. The
 * retrieve overload sets the HomeCommunityId of each returned document.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.exception.SException;
import com.lanbelor.xds.parser.XdsQueryRspParser;
import com.lanbelor.xds.parser.XdsRetrieveRspParser;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.XdsRetrieveItemRsp;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.List;

import org.w3c.dom.Element;

/** Names the community an answer came from: the home attribute of its registry objects, or its documents' HomeCommunityId. */
public final class XdsAddHomeCommunityID {

	private XdsAddHomeCommunityID() {
	}

	/** Sets the home attribute of every document, submission set, folder and object reference of the query response. */
	public static void addHomeCommunityID(XdsQueryRspParser parser, String homeCommunityId, XdsTransactionInstance trans) throws SException {
		// Documents, submission sets and folders are handled alike, through the element reference
		// they share as XdsObjBase.
		for (List<? extends XdsObjBase> l : List.of(parser.getDocs(), parser.getSubSets(), parser.getFodlers()))
			for (XdsObjBase o : l)
				o.getXmlRef().setAttribute("home", homeCommunityId);
		// Object references are searched for only directly under the RegistryObjectList children
		// of the body root; they are collected into a list first and then stamped.
		for (Element ref : XdsObjBase.children(parser.getBodyRootElem(), "RegistryObjectList").stream()
				.flatMap(r -> XdsObjBase.children(r, "ObjectRef").stream()).toList())
			ref.setAttribute("home", homeCommunityId);
		trans.stl().debug("home " + homeCommunityId + " set in the query response");
	}

	/** Sets the HomeCommunityId of every document of the retrieve response. */
	public static void addHomeCommunityID(XdsRetrieveRspParser parser, String homeCommunityId, XdsTransactionInstance trans) throws SException {
		for (XdsRetrieveItemRsp i : parser.items())
			i.hcID(homeCommunityId);
		trans.stl().debug("HomeCommunityId " + homeCommunityId + " set in the retrieve response");
	}
}
