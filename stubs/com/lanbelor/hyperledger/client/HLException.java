/* Stand-in for the maker's Hyperledger client (com.lanbelor.hyperledger.client); written from the callers. */
package com.lanbelor.hyperledger.client;

/** The ledger could not be reached or answered wrongly. */
public class HLException extends Exception {

  private static final long serialVersionUID = 1L;

  public HLException(String message) {
    super(message);
  }
}
