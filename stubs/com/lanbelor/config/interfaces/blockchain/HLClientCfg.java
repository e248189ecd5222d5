/* Stand-in for the maker's Hyperledger client configuration interface (com.lanbelor.config.interfaces.blockchain); written from the callers. */
package com.lanbelor.config.interfaces.blockchain;

import java.io.File;

/** Where the provenance ledger is reached; in this stand-in a folder of provenance records. */
public interface HLClientCfg {

  File ledgerDir();
}
