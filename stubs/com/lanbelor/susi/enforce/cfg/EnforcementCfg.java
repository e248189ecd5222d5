/* Stand-in for the host framework's enforcement configuration (com.lanbelor.susi.enforce); written from the callers. */
package com.lanbelor.susi.enforce.cfg;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoEnforce;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.translog.log.msg.STL;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * What an XACML request is built from, and where the policies are. Attributes: policyFolder (the XACML files, relative
 * to the configuration's folder; default "policies"), assertionType (comma separated issuers of the SAML assertions
 * the subject attributes are read from; default: any assertion), szenarioObligation (the obligation id whose assigned
 * values are the use-case codes of a permit; default "szenario"). Children: one per request attribute, with
 * attributeId, category (subject, resource, action or environment) and where its values come from: tag (a metadata
 * attribute of the enforced object, e.g. classCode), saml (a SAML attribute name) or value (a fixed value).
 */
public class EnforcementCfg extends SusiResource {

  /** one attribute of the XACML request */
  public static final class Mapping {
    public final String attributeId, category, tag, saml, value;

    Mapping(CodeObject c) {
      attributeId = c.getAttrVal("attributeId");
      category = c.getAttrVal("category", c.getAttrVal("saml") != null ? "subject" : "resource");
      tag = c.getAttrVal("tag");
      saml = c.getAttrVal("saml");
      value = c.getAttrVal("value");
    }
  }

  private final List<Mapping> mappings = new ArrayList<Mapping>();
  private PolicyCache cache;

  @Override
  public void afterInitCS() throws com.lanbelor.codesystem.exception.CodeSystemException {
    super.afterInitCS();
    for (CodeObject c : getChilds())
      if (c.getAttrVal("attributeId") != null)
        mappings.add(new Mapping(c));
    cache = new PolicyCache(dataFileCore(getAttrVal("policyFolder", "policies")));
  }

  public List<Mapping> mappings() {
    return mappings;
  }

  /** the issuers of the assertions the subject attributes are read from; null: any */
  public String[] assertionTypes() {
    return getAttrValStrgA("assertionType");
  }

  public String szenarioObligation() {
    return getAttrVal("szenarioObligation", "szenario");
  }

  /** the policies of the policy folder, by PolicySetId or PolicyId */
  public PolicyCache cacheProvider() {
    return cache;
  }

  /** The XACML policies of a folder, read once, by the id of their root element (PolicySetId or PolicyId). */
  public static final class PolicyCache {
    private final File folder;
    private final Map<String, Element> byId = new ConcurrentHashMap<String, Element>();

    PolicyCache(File folder) {
      this.folder = folder;
    }

    /** the policy of that id; an unknown id is an error */
    public Object getNN(String key, STL stl) throws SException {
      if (byId.isEmpty())
        load(stl);
      Element e = key != null ? byId.get(key) : null;
      if (e == null)
        throw new SException(SExceptionInfoEnforce.NOPolicyFound, "no policy '" + key + "' in " + folder + " (known: " + byId.keySet() + ")");
      return e;
    }

    private synchronized void load(STL stl) throws SException {
      File[] files = folder.listFiles((d, n) -> n.endsWith(".xml"));
      if (files == null)
        throw new SException(SExceptionInfoEnforce.NOPolicyFound, "policy folder " + folder + " is missing");
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      for (File file : files)
        try {
          Element root = f.newDocumentBuilder().parse(file).getDocumentElement();
          String id = root.hasAttribute("PolicySetId") ? root.getAttribute("PolicySetId") : root.getAttribute("PolicyId");
          byId.put(id, root);
          stl.debug("policy " + id + " read from " + file);
        } catch (Exception ex) {
          throw new SException(SExceptionInfoEnforce.NOPolicyFound, "unable to read policy " + file + ": " + ex.getMessage(), folder.toString(), ex);
        }
    }
  }
}
