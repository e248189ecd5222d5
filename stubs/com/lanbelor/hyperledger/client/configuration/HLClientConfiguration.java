/* Stand-in for the maker's Hyperledger client (com.lanbelor.hyperledger.client); written from the callers. */
package com.lanbelor.hyperledger.client.configuration;

import com.lanbelor.config.interfaces.blockchain.HLClientCfg;

import java.io.File;
import java.io.IOException;

/** The ledger of a client configuration; this stand-in's ledger is a folder of provenance records. */
public class HLClientConfiguration {

  private final File ledgerDir;

  public HLClientConfiguration(HLClientCfg cfg) throws IOException {
    ledgerDir = cfg.ledgerDir();
    if (!ledgerDir.isDirectory())
      throw new IOException("no ledger folder " + ledgerDir);
  }

  public File ledgerDir() {
    return ledgerDir;
  }
}
