/*
 * Gives policy-resolving handlers their shared configuration and tools. classLoaded reads the
 * cache key, the default policy id and the policy source once; subclasses implement execute to
 * pick a policy and store it under policyCacheKey(). Policies come as DOM elements from the
 * EnforcementCfg cache. Patient-access policies and policies that take SAML values are copied by
 * serializing, substituting text and reparsing, so the changes land in a new document.
 * obtainValuesToMapInPolicies supplies those values from the request's assertions, and
 * _getPatIDforDocUniqueID finds the patient of a retrieve from document metadata.
 */
package com.lanbelor.xds.handler.enforce.resolve;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.Communities;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoEnforce;
import com.lanbelor.exception.info.SExceptionInfoSTS;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.enforce.cfg.EnforcementCfg;
import com.lanbelor.susi.security.cfg.resolver.SAMLAssertionValue;
import com.lanbelor.susi.security.handler.SOAPExecutionHandler;
import com.lanbelor.susi.security.saml.SAMLAssertionContainer;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.susi.security.transaction.SusiSoapSecurityTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.cache.XdsCacheUtil;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Element;

/**
 * Base of the handlers that find the patient's consent policy and store it in the transaction cache under
 * policyCacheKey() ("POLICY:" + attribute policyCacheKey, default "defaultPolicyCacheKey"), where the enforcing
 * handlers read it. Attributes: defaultPolicy (the id of the policy used when the patient has no consent document),
 * defaultPatientPolicy (optional: the one for a patient's own access), policyCfg (the key of the EnforcementCfg whose
 * policy folder holds the policies; default "document").
 */
public abstract class ResolvePolicyBase<T extends SusiSoapSecurityTransactionInstance> extends SOAPExecutionHandler<T> {

	/** the transaction cache key of the SAML values that replace their keys in the policy */
	public static final String APPC_MAP_VALUES = "APPC_MAP_VALUES";

	private String policyCacheKey;
	private String defaultPolicy;
	private EnforcementCfg policyCfg;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		// The POLICY: prefix keeps these keys apart from other cache entries such as
		// APPC_MAP_VALUES; without the attribute the key is POLICY:defaultPolicyCacheKey.
		policyCacheKey = "POLICY:" + handler().getAttrVal("policyCacheKey", "defaultPolicyCacheKey");
		// Only the id is read here; the policy element is fetched from policyCfg's cache each time
		// it is needed.
		defaultPolicy = handler().getAttrValNotNull("defaultPolicy");
		// The lookup result is cast to EnforcementCfg, so a key that names a resource of another
		// type fails at class load with a ClassCastException.
		policyCfg = (EnforcementCfg) handler().filter().resource(handler().getAttrVal("policyCfg", "document"), true);
	}

	@Override
	public abstract HandlerTerminationCondition execute(T trans) throws SException;

	/** the id of the default policy */
	public String defaultPolicy() {
		return defaultPolicy;
	}

	/** the default policy (for a patient's own access the defaultPatientPolicy, where configured) */
	public Element defaultPolicy(STL stl, boolean isPatientAccess) throws SException {
		// defaultPatientPolicy falls back to defaultPolicy, so without it a patient gets the same
		// policy as anyone else. It is read from the handler on every call, not kept in a field.
		String id = isPatientAccess ? handler().getAttrVal("defaultPatientPolicy", defaultPolicy) : defaultPolicy;
		// The cached element is returned as it is, not copied; callers that need a private copy go
		// through toPolicyCacheInstance.
		return (Element) policyCfg.cacheProvider().getNN(id, stl);
	}

	public String policyCacheKey() {
		return policyCacheKey;
	}

	/** the configured communities (nearest first) */
	public Communities communitiesNN() throws SException {
		// Searches this handler's children first, then each ancestor's; the first Communities
		// child found wins, so a local entry overrides a global one.
		for (CodeObject o = handler(); o != null; o = o.getParent())
			for (CodeObject c : o.getChilds())
				if (c instanceof Communities)
					return (Communities) c;
		throw new SException(SExceptionInfoXDS.UnableToAccessConfigEntry, "no communities configured", handler().buildCfgHierarchyInfo());
	}

	/** the policy of that id, to be stored in the transaction: a copy, in which the values replace their keys */
	public Object toPolicyCacheInstance(String policyID, STL stl, HashMap<String, String> values) throws SException {
		return toPolicyCacheInstance((Element) policyCfg.cacheProvider().getNN(policyID, stl), stl, values);
	}

	/** the policy of that id, to be stored in the transaction: for a patient's own access a copy */
	public Element toPolicyCacheInstance(String policyID, STL stl, boolean patientAccess) throws SException {
		return toPolicyCacheInstance((Element) policyCfg.cacheProvider().getNN(policyID, stl), stl, patientAccess);
	}

	/** the policy to be stored in the transaction: for a patient's own access a copy, so it can be changed for this request */
	public Element toPolicyCacheInstance(Element policy, STL stl, boolean patientAccess) throws SException {
		// An empty map makes copy a plain serialize-and-reparse, which gives a detached document
		// this request can change without touching the cached policy.
		return patientAccess ? copy(policy, new HashMap<String, String>(), stl) : policy;
	}

	/** the policy to be stored in the transaction: a copy in which each key (a regular expression) is replaced by its value */
	public Element toPolicyCacheInstance(Element policy, STL stl, HashMap<String, String> values) throws SException {
		return copy(policy, values, stl);
	}

	/**
	 * Works on text. The policy is serialized to UTF-8, each map key is applied as a regular
	 * expression to the whole XML string, and the result is parsed into a new document. Keys are
	 * applied in HashMap order, so text produced by one replacement can be matched by a later key.
	 */
	private Element copy(Element policy, Map<String, String> values, STL stl) throws SException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new XmlSerializer().serialize(policy, out);
			String s = out.toString(StandardCharsets.UTF_8);
			for (Map.Entry<String, String> e : values.entrySet()) {
				// The value is XML-escaped and then quoted for the replacement, so it lands
				// literally. For example, key ORG_NAME with value A&B puts A&amp;B in place of
				// every ORG_NAME, and a value of $1 stays $1 rather than becoming a group
				// reference.
				s = s.replaceAll(e.getKey(), Matcher.quoteReplacement(StringEscapeUtils.escapeXml10(e.getValue())));
				stl.trace("policy: replace [" + e.getKey() + "] -> [" + e.getValue() + "]");
			}
			// A substitution that breaks the XML makes parsing fail, and the catch below reports
			// it as a conversion error.
			return XmlCreator.createDocument(s.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
		} catch (Exception e) {
			// Every failure becomes one SException carrying the configuration hierarchy, whether
			// it comes from serializing, from a key that is not a valid regular expression, or
			// from parsing.
			throw new SException(SExceptionInfoSTS.UnableToConvertPolicyByteDataToXML, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
		}
	}

	/**
	 * The values of the SAML attributes the resolvers name, by their keys (those among filterKeys left out, they filter
	 * consent documents), also kept in the transaction cache under APPC_MAP_VALUES; empty without resolvers.
	 */
	public HashMap<String, String> obtainValuesToMapInPolicies(SusiSoapSecurityTransactionInstance trans, Vector<SAMLAssertionValue> resolvers,
			List<String> filterKeys) throws SException {
		// Without resolvers the empty map is returned and the cache is not written.
		HashMap<String, String> map = new HashMap<String, String>();
		if (resolvers != null) {
			SAMLAssertionContainer container = trans.assertionContainerNN();
			for (SAMLAssertionValue r : resolvers) {
				// Keys listed in filterKeys are skipped entirely, so their assertions are never
				// read here and a mandatory one cannot fail.
				if (filterKeys != null && filterKeys.contains(r.getKey()))
					continue;
				// With assertion identifiers the resolver picks its assertion by them; otherwise
				// the container's singleAssertion is used.
				WrappedSAMLAssertion a = r.assertionIdents() != null ? container.assertion(r.assertionIdents(), r.isMandatory()) : container.singleAssertion();
				String v = SAMLAssertionReader.readString(r.attribute(), a, r.isMandatory());
				// A null read leaves the key out of the map, so copy leaves that key's text in the
				// policy as written.
				if (v != null)
					map.put(r.getKey(), v);
			}
			// Once resolvers exist the map is cached, even when it is empty.
			trans.data().storeCachedObject(APPC_MAP_VALUES, map);
		}
		return map;
	}

	/** the patient of the first document a retrieve asks for, from its cached (or registry) metadata */
	public String _getPatIDforDocUniqueID(XdsTransactionInstance trans) throws SException {
		// Only the first item counts, so a retrieve that spans documents of several patients is
		// resolved by the first document's patient. An empty item list and an item without a uid
		// both end in the exception below.
		String uid = trans.retrieveRequestParser().items().isEmpty() ? null : trans.retrieveRequestParser().items().get(0).docUid();
		if (uid == null)
			throw new SException(SExceptionInfoEnforce.NOPolicyFound, "retrieve without document", handler().buildCfgHierarchyInfo());
		XdsValueString pid = XdsDoc.T_PatId.read(XdsCacheUtil.docFromCache(null, trans, handler().buildCfgHierarchyInfo(), uid, null), false);
		// When read returns no value, the method returns null instead of failing.
		return pid != null ? pid.value() : null;
	}
}
