/* Stand-in for the maker's ATNA audit client configuration (com.lanbelor.atna.client.susi); written from the callers. */
package com.lanbelor.atna.client.susi;

import com.lanbelor.atna.client.objects.Audit;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.translog.log.msg.STL;

/**
 * The audit record repository a handler sends its audits to, a child object of the handler:
 * {@code <object key="audit" class="com.lanbelor.atna.client.susi.AuditInstance" host="127.0.0.1" port="514" transport="UDP"/>}.
 * Attributes: host (default 127.0.0.1), port (default 514), transport UDP (default) or TCP; the event of the audits:
 * eventID (DICOM code, default 110110), eventIDName (default Patient Record), eventActionCode (default R).
 */
public class AuditInstance extends CodeObject {

  private String host;
  private int port;
  private boolean tcp;

  @Override
  public void afterInitCS() throws CodeSystemException {
    super.afterInitCS();
    host = getAttrVal("host", "127.0.0.1");
    port = getAttrValInt("port", 514);
    String transport = getAttrVal("transport", "UDP");
    if (!transport.equalsIgnoreCase("UDP") && !transport.equalsIgnoreCase("TCP"))
      throw new CodeSystemException("transport must be UDP or TCP, not '" + transport + "' at " + buildCfgHierarchyInfo());
    tcp = transport.equalsIgnoreCase("TCP");
  }

  /** a new, empty audit to fill and send */
  public Audit create(STL stl) {
    return new Audit(this);
  }

  public String host() {
    return host;
  }

  public int port() {
    return port;
  }

  public boolean tcp() {
    return tcp;
  }
}
