/* Stand-in for the maker's Hyperledger client (com.lanbelor.hyperledger.client); written from the callers. */
package com.lanbelor.hyperledger.client.configuration;

import com.lanbelor.hyperledger.client.HLException;
import com.lanbelor.translog.log.msg.STL;

/** A consumer of the ledger that reads provenance records. */
public class HLConsumerConfiguration {

  private final HLClientConfiguration client;

  public HLConsumerConfiguration(HLClientConfiguration client, STL stl) throws HLException {
    if (!client.ledgerDir().canRead())
      throw new HLException("the ledger " + client.ledgerDir() + " can not be read");
    this.client = client;
    stl.info("provenance ledger " + client.ledgerDir());
  }

  public HLClientConfiguration client() {
    return client;
  }
}
