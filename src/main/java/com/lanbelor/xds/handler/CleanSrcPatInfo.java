package com.lanbelor.xds.handler;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.values.XdsValueStringList;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.List;

import org.w3c.dom.Node;

/**
 * this handler can be used to remove all SourcePatientInfo information from XDS submission or query response.<br/>
 * a regular expression can be specified in 'keep' attribute, to overrule handler and keep matching values.
 */
public class CleanSrcPatInfo extends XdsSubmitRqHandler {
	
	/**
	 * Removes the SourcePatientInfo values of every document in a submission or query response,
	 * except those matching the 'keep' pattern.
	 */
	@Override
	protected HandlerTerminationCondition executeSubmitRq(XdsTransactionInstance trans) throws SException {
		trans.stl().debug("CleanSrcPatInfo - start to remove CleanSrcPatInfo Elements");
		// Without a 'keep' attribute every value is removed.
		String keep = handler().getAttrVal("keep",null);
		
		XdsSubmitRqQueryRspParser parser = trans.isSubmitAction() ? trans.submitRequestParser() : trans.queryResponseParser();
		for (XdsDoc doc : parser.getDocs()) {
			
			// get value list of SourcePatientInfo:
			boolean changed = false;
			XdsValueStringList srcPatInfo = XdsDoc.T_SourcePatientInfo.read(doc, false);
			trans.stl().debug("try to clean");
			if (srcPatInfo == null) continue;
			List<Node> xmlRefs = null;
			try {
				xmlRefs = (List<Node>) srcPatInfo.getXmlRef();
			} catch (Exception e) {
				continue; // nothing to do: no value list available
			}
			if (xmlRefs == null) continue;
			boolean allRemoved = true;
			Node slot = null;
			for (Node n : xmlRefs) {
				String val = n.getNodeValue();
				// val+"" turns a null node value into the text "null", so the pattern is matched
				// against that.
				if (keep != null && (val+"").matches(keep)) {
					trans.stl().trace("keep value :"+val);
					allRemoved = false;
					continue; // keep
				}
				changed = true;
				Node value = n.getParentNode();
				// n is the text node inside Value, which sits in ValueList inside the Slot.
				Node valueList = n.getParentNode().getParentNode();
				slot = valueList.getParentNode();
				trans.stl().trace("remove '"+value+"["+val+"], from valueList:"+valueList);
				valueList.removeChild(value);
			}
			// Drops the SourcePatientInfo entry from the doc's tag map so the removed values are
			// not kept there.
			if (changed) doc.getTagMap().remove(XdsDoc.T_SourcePatientInfo.getId());
			// Once no value is kept, the whole Slot is removed as well, not just an empty
			// ValueList.
			if (allRemoved) {
				trans.stl().trace("all removed - remove '"+slot+", from :"+slot.getParentNode());
				slot.getParentNode().removeChild(slot);
			}
		}
		return HandlerTerminationCondition.CONTINUE;
	}

}
