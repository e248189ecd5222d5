/*
 * Turns a list of coded values into the Value texts of one query slot, with each code quoted by
 * CodeSchema.toString.
 */
package com.lanbelor.xds.query.stored.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A code list parameter of a stored query: with operator "or" one value list matching any of the codes, with
 * "and" one value per code, all of which must match.
 */
public class CodeQueryParameter {

	private final CodeSchema[] codes;
	private final String operator;

	public CodeQueryParameter(CodeSchema[] codes, String operator) {
		this.codes = codes;
		this.operator = operator;
	}

	/** the Value texts of the parameter's slot */
	public List<String> values() {
		List<String> l = new ArrayList<String>();
		// Operator "and" gives one value per code, e.g. "('a^^s')" and "('b^^t')"; any other
		// operator, null included, gives one joined value.
		if ("and".equalsIgnoreCase(operator)) {
			for (CodeSchema c : codes)
				l.add("(" + c + ")");
		} else {
			StringBuilder b = new StringBuilder("(");
			// A length above 1 means a code already follows the "(", so commas go only between
			// codes, giving "('a^^s','b^^t')"; no codes give "()".
			for (CodeSchema c : codes)
				b.append(b.length() > 1 ? "," : "").append(c);
			l.add(b.append(")").toString());
		}
		return l;
	}

	@Override
	public String toString() {
		return operator + values();
	}
}
