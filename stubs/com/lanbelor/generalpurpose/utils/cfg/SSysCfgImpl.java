/* Stand-in for the maker's system configuration (com.lanbelor.generalpurpose); written from the callers. */
package com.lanbelor.generalpurpose.utils.cfg;

import java.io.File;

/** The configuration folder of the running gateway (the folder of its configuration file, or the root's cfgDir). */
public final class SSysCfgImpl {

  private static final SSysCfgImpl INSTANCE = new SSysCfgImpl();

  private volatile File cfgDir = new File("config");

  private SSysCfgImpl() {
  }

  public static SSysCfgImpl instance() {
    return INSTANCE;
  }

  /** Set by the gateway when it loads its configuration. */
  public void cfgDir(File dir) {
    this.cfgDir = dir;
  }

  /** The folder of a module's configuration files: {@code folder} in the configuration folder. */
  public File getCfgDirFor(String module, String folder) {
    return new File(cfgDir, folder);
  }
}
