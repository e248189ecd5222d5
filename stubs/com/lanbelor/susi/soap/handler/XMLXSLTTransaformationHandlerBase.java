/* Stand-in for the host framework's base of XSLT transforming SOAP handlers (com.lanbelor.susi.soap.handler); written from the callers. */
package com.lanbelor.susi.soap.handler;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * A SOAP handler that transforms XML with XSLT stylesheets chosen by SOAP action. Configuration (children of the
 * handler):
 * <ul>
 * <li>{@code <item key="SOAP action" value="path/to/stylesheet.xsl"/>}: the stylesheet for that action; a relative
 * path is resolved against the folder in the attribute {@code cfgDir} of the configuration's root object, else
 * against the working directory;</li>
 * <li>{@code <object key="xsltParams"><item key="name" value="value"/>...</object>}: the parameters handed to the
 * subclass and, by it, to the stylesheets.</li>
 * </ul>
 */
public abstract class XMLXSLTTransaformationHandlerBase extends SusiHandlerExecutionCallBack<SusiSoapTransactionInstance> {

  /** Whether the handler runs before the dispatch (set from the transaction on each execute). */
  protected boolean requestPhase;

  private Map<String, String> params = Collections.emptyMap();
  private final Map<String, Templates> templates = new ConcurrentHashMap<String, Templates>();

  @Override
  public void classLoaded() throws CodeSystemException {
    super.classLoaded();
    Map<String, String> p = new LinkedHashMap<String, String>();
    CodeObject list = handler().getCL("xsltParams");
    if (list != null)
      for (CodeObject c : list.getChilds())
        if (c.isActive() && c.getKey() != null)
          p.put(c.getKey(), c.getValue() != null ? c.getValue() : "");
    params = Collections.unmodifiableMap(p);
  }

  /** The work of the handler, with a modifiable copy of the configured stylesheet parameters. */
  protected abstract HandlerTerminationCondition execute(SusiSoapTransactionInstance trans, Map<String, String> params) throws Exception;

  @Override
  public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
    requestPhase = trans.isRequestPhase();
    try {
      return execute(trans, new LinkedHashMap<String, String>(params));
    } catch (SException e) {
      throw e;
    } catch (Exception e) {
      throw new SException(SExceptionInfoSoap.SoapProcessingFailed, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
    }
  }

  /** The document transformed with the stylesheet configured for the action, the parameters set as stylesheet parameters. */
  protected Document applyStylesheet(String action, Document document, Map<String, String> params, STL stl) throws SException {
    CodeItem item = action != null ? handler().getCI(action) : null;
    if (item == null || item.getValue() == null || item.getValue().isEmpty())
      throw new SException(SExceptionInfoSoap.UnableToAccessConfigEntry, "no stylesheet configured for action '" + action + "'",
          handler().buildCfgHierarchyInfo());
    File xsl = handler().dataFileCore(item.getValue());
    try {
      Templates tpl = templates.get(xsl.getPath());
      if (tpl == null) {
        tpl = TransformerFactory.newInstance().newTemplates(new StreamSource(xsl));
        templates.put(xsl.getPath(), tpl);
      }
      Transformer t = tpl.newTransformer();
      if (params != null)
        for (Map.Entry<String, String> e : params.entrySet())
          if (e.getValue() != null)
            t.setParameter(e.getKey(), e.getValue());
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      Document out = f.newDocumentBuilder().newDocument();
      if (stl != null)
        stl.debug("apply stylesheet " + xsl + " for action " + action + " with parameters " + params);
      t.transform(new DOMSource(document), new DOMResult(out));
      return out;
    } catch (Exception e) {
      throw new SException(SExceptionInfoSoap.SoapProcessingFailed, "XSLT " + xsl + " failed: " + e.getMessage(),
          handler().buildCfgHierarchyInfo(), e);
    }
  }
}
