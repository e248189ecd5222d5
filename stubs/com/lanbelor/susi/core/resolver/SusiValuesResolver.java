/* Stand-in for the host framework's values-resolver kinds (com.lanbelor.susi.core.resolver); written from the callers. */
package com.lanbelor.susi.core.resolver;

public final class SusiValuesResolver {

  /** What a values resolver reads its values from. */
  public enum ValuesResolverType {
    /** XDS metadata of the transaction */
    XDS
  }

  private SusiValuesResolver() {
  }
}
