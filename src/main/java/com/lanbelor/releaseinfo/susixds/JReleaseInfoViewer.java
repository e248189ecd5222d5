/*
 * Creates one instance of the given ReleaseInfo class through its no-argument constructor and
 * formats its values as an aligned label block. showText prints that block to standard output;
 * showInfo shows it in a message dialog, or prints it when the environment is headless.
 */
package com.lanbelor.releaseinfo.susixds;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Shows the release information of a ReleaseInfo class, as text or in a dialog.
 */
public class JReleaseInfoViewer {

  private final ReleaseInfo info;

  /**
   * The class needs a no-argument constructor that reflection can reach; any failure to create the
   * instance is thrown to the caller.
   */
  public JReleaseInfoViewer(Class<? extends ReleaseInfo> infoClass) throws Exception {
    this.info = infoClass.getDeclaredConstructor().newInstance();
  }

  public String text() {
    // Each label is padded to the same width so the values line up in one column, and every line
    // ends with a newline.
    return "Project:     " + info.getProject() + "\n"
         + "Version:     " + info.getVersion() + "\n"
         + "Build:       " + info.getBuildNumber() + "\n"
         + "Build time:  " + info.getBuildTimeStamp() + " (" + info.getBuildDate() + ")\n"
         + "Build host:  " + info.getBuildHost() + "\n"
         + "Company:     " + info.getCompany() + "\n"
         + "Copyright:   " + info.getCopyright() + "\n"
         + "Mail:        " + info.getMail() + "\n"
         + "Home:        " + info.getHome() + "\n";
  }

  public void showText() {
    System.out.print(text());
  }

  /** A dialog with the information; the text on standard output where no display is available. */
  public void showInfo() {
    if (GraphicsEnvironment.isHeadless())
      showText();
    else
      JOptionPane.showMessageDialog(null, text(), info.getProject() + " " + info.getVersion(), JOptionPane.INFORMATION_MESSAGE);
  }
}
