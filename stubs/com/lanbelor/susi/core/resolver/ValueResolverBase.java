/* Stand-in for the host framework's values-resolver base (com.lanbelor.susi.core.resolver); written from the callers. */
package com.lanbelor.susi.core.resolver;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.util.HashMap;
import java.util.Map;

/**
 * A configured resolver of one named value (its key) from the data of a transaction. Attributes: {@code mandatory}
 * (default false). An optional child {@code <object key="valueMap">} with {@code <item key="from" value="to"/>}
 * children maps resolved values (see {@link #mapValue(String, STL)}).
 *
 * @param <T> the kind of object the value is resolved from
 */
public abstract class ValueResolverBase<T> extends CodeObject {

  private boolean mandatory;
  private final Map<String, String> valueMap = new HashMap<String, String>();

  @Override
  public void afterInitCS() throws CodeSystemException {
    super.afterInitCS();
    mandatory = getAttrValBool("mandatory", false);
    valueMap.clear();
    CodeObject map = child("valueMap");
    if (map != null)
      for (CodeObject c : map.getChilds())
        if (c.isActive() && c.getKey() != null)
          valueMap.put(c.getKey(), c.getValue());
  }

  /** The value for the transaction data and the object to read from (may be null); null if there is none. */
  public abstract String resolveValue(SusiTransactionData data, T dataMap, STL stl) throws SException;

  public boolean isMandatory() {
    return mandatory;
  }

  /** The configured replacement of the value if the value map has one, else the value itself (null stays null). */
  protected String mapValue(String value, STL stl) {
    if (value == null || !valueMap.containsKey(value))
      return value;
    String mapped = valueMap.get(value);
    if (stl != null)
      stl.trace("value '" + value + "' mapped to '" + mapped + "' by " + buildCfgHierarchyInfo());
    return mapped;
  }
}
