/*
 * Holds all classifications of one scheme. The list itself has no XML, while each entry keeps its
 * own Classification element.
 */
package com.lanbelor.xds.parser.obj.values;

import java.util.ArrayList;
import java.util.List;

/**
 * The coded values of one classification scheme (e.g. the event code list).
 */
public class XdsValueClassificationList extends XdsValue<List<XdsValueClassification>> {

	public XdsValueClassificationList(List<XdsValueClassification> value) {
		super(value, null);
	}

	/** the codes of these coding schemes */
	public List<XdsValueClassification> classificationsForScheme(String... schemes) {
		List<XdsValueClassification> l = new ArrayList<XdsValueClassification>();
		// Results follow the list order, and a classification matching two of the given schemes is
		// added once for each.
		for (XdsValueClassification c : value)
			for (String s : schemes)
				if (c.getSchemas() != null && c.getSchemas().contains(s))
					l.add(c);
		return l;
	}

	@Override
	public Object toKeyObject() {
		// Only node representations make up the key, so lists with the same codes in the same
		// order give equal keys.
		List<String> l = new ArrayList<String>();
		for (XdsValueClassification c : value)
			l.add(c.getNodeRepresentation());
		return l;
	}

	@Override
	public Object toExternalObject() {
		List<XdsValueClassification> l = new ArrayList<XdsValueClassification>();
		for (XdsValueClassification c : value)
			l.add((XdsValueClassification) c.toExternalObject());
		return l;
	}

	@Override
	public int getValueType() {
		return TYPE_CLASSIFICATION_LIST;
	}
}
