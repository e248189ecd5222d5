/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.soap;

import java.io.PrintStream;

/** A SOAP transaction log that writes to System.out (for tools and tests). */
public class STLSoapSysOut extends STLSoap {

  public STLSoapSysOut() {
    super();
  }

  @Override
  protected PrintStream out() {
    return System.out;
  }
}
