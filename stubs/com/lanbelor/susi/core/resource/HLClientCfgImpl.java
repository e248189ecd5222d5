/* Stand-in for the host framework's Hyperledger client resource (com.lanbelor.susi); written from the callers. */
package com.lanbelor.susi.core.resource;

import com.lanbelor.config.interfaces.blockchain.HLClientCfg;

import java.io.File;

/**
 * {@code <object key="hlClient" class="com.lanbelor.susi.core.resource.HLClientCfgImpl" ledgerDir="provenance"/>}: the folder (relative to
 * the configuration's folder) that stands in for the ledger.
 */
public class HLClientCfgImpl extends SusiResource implements HLClientCfg {

  public File ledgerDir() {
    return dataFileCore(getAttrVal("ledgerDir", "provenance"));
  }
}
