/*
 * Applies configured regular-expression rules to document entries. validate pairs every document
 * of a parser with every child rule and reads the attribute that rule names. execute runs it on
 * submission requests only, treating a missing value as invalid and throwing on the first failure.
 * Other callers can use validate with their own parser and choose both behaviours.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.values.XdsValue;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

/**
 * Checks document entries against configured rules: each child item names a metadata attribute (its key, e.g.
 * classCode or a slot name) whose value must match the item's value (a regular expression):
 * <pre>
 * &lt;handler key="elgaDoc" class="com.lanbelor.xds.handler.XdsMetadataValidator"&gt;
 *   &lt;item key="classCode" value="18842-5|11490-0"/&gt;
 * &lt;/handler&gt;
 * </pre>
 * As a handler of its own, it denies a submission whose documents do not pass.
 */
public class XdsMetadataValidator extends XdsHandler {

	@Override
	public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {
		if (trans.isSubmitAction() && trans.isRequestPhase())
			validate(trans.data(), trans.submitRequestParser(), trans.stl(), true, true);
		return HandlerTerminationCondition.CONTINUE;
	}

	/**
	 * Whether every document entry of the parser passes every rule; an absent value fails only when missingIsInvalid.
	 * With throwIfInvalid the first failure is thrown instead of answered with false.
	 */
	public boolean validate(SusiTransactionData data, XdsSubmitRqQueryRspParser parser, STL stl, boolean missingIsInvalid, boolean throwIfInvalid) throws SException {
		for (XdsDoc doc : parser.getDocs())
			for (CodeObject rule : handler().getChilds()) {
				// Children without a key or a value are not rules and are skipped.
				if (rule.getKey() == null || rule.getValue() == null)
					continue;
				XdsValue<?> v;
				try {
					v = doc.getValue(rule.getKey());
				} catch (Exception e) {
					// Any failure to read the attribute, not only an SException, becomes a
					// metadata read error naming the attribute.
					throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, rule.getKey(), handler().buildCfgHierarchyInfo(), e);
				}
				Object key = v != null ? v.toKeyObject() : null;
				// A multi-valued attribute is judged by its first value only, and an empty list
				// counts as absent.
				String value = key instanceof java.util.List ? (((java.util.List<?>) key).isEmpty() ? null : String.valueOf(((java.util.List<?>) key).get(0)))
						: (key != null ? key.toString() : null);
				// matches requires the whole value to match: "11490-0" passes "18842-5|11490-0",
				// while "11490-01" fails.
				boolean ok = value == null ? !missingIsInvalid : value.matches(rule.getValue());
				stl.debug("validate " + doc + " " + rule.getKey() + "='" + value + "' against '" + rule.getValue() + "': " + ok);
				if (!ok) {
					if (throwIfInvalid)
						throw new SException(SExceptionInfoXDS.IHE_XDSRegistryMetadataError, rule.getKey() + " '" + value + "' of " + doc + " does not match "
								+ rule.getValue(), handler().buildCfgHierarchyInfo());
					// Stops at the first failing document and rule; with no documents, the result
					// is true.
					return false;
				}
			}
		return true;
	}
}
