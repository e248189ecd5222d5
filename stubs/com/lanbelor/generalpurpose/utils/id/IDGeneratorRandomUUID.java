/* Stand-in for the maker's id generator (com.lanbelor.generalpurpose.utils.id); written from the callers. */
package com.lanbelor.generalpurpose.utils.id;

import java.util.UUID;

/** Generates prefix + a random UUID, e.g. "urn:uuid:" + "1f0c...". */
public class IDGeneratorRandomUUID {

  private final String prefix;

  public IDGeneratorRandomUUID(String prefix) {
    this.prefix = prefix != null ? prefix : "";
  }

  public String generate() {
    return prefix + UUID.randomUUID();
  }
}
