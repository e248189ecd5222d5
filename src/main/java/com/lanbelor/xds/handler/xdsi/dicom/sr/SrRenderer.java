/*
 * Converts a DICOM structured report to HTML. It writes the report to a uniquely named file in the
 * working directory, runs the configured program on it and reads back the HTML the program wrote.
 * The program's output goes to a log file beside them. All three files are deleted afterwards,
 * whether the run succeeded or not.
 */
package com.lanbelor.xds.handler.xdsi.dicom.sr;

import com.lanbelor.translog.log.msg.STL;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Renders a DICOM structured report as HTML with an external program, started as
 * {@code programNamePath <report.dcm> <report.html>} in the working directory (paths relative to the gateway's).
 */
public class SrRenderer {

  private static final List<String> SR_CLASSES = List.of("1.2.840.10008.5.1.4.1.1.88.11", "1.2.840.10008.5.1.4.1.1.88.22",
      "1.2.840.10008.5.1.4.1.1.88.33", "1.2.840.10008.5.1.4.1.1.88.34", "1.2.840.10008.5.1.4.1.1.88.35");

  private final String workDir;
  private final String programNamePath;

  public SrRenderer(String workDir, String programNamePath) {
    this.workDir = workDir;
    this.programNamePath = programNamePath;
  }

  /** whether the SOP class is a text report (basic text, enhanced, comprehensive, comprehensive 3D, extensible SR) */
  public static boolean isSuportedSr(String sopClassUID) {
    return SR_CLASSES.contains(sopClassUID);
  }

  public byte[] render(byte[] dicomSr, STL stl) throws Exception {
    // A random UUID names the files so that renders running at the same time in the same directory
    // do not collide.
    String name = UUID.randomUUID().toString();
    File in = new File(workDir, name + ".dcm");
    File out = new File(workDir, name + ".html");
    try {
      Files.write(in.toPath(), dicomSr);
      // A program path that names an existing file is made absolute, because the child process
      // runs in the working directory; otherwise the name is passed as given.
      Process p = new ProcessBuilder(new File(programNamePath).isFile() ? new File(programNamePath).getAbsolutePath() : programNamePath, in.getAbsolutePath(), out.getAbsolutePath()).directory(new File(workDir)).redirectErrorStream(true)
          .redirectOutput(new File(workDir, name + ".log")).start();
      // waitFor is tested first, so exitValue is only read once the process has ended. A run over
      // 60 seconds, a nonzero exit or a missing HTML file all throw.
      if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0 || !out.isFile())
        throw new Exception("SR renderer " + programNamePath + " failed for " + in);
      stl.debug("SR rendered by " + programNamePath);
      return Files.readAllBytes(out.toPath());
    } finally {
      in.delete();
      out.delete();
      new File(workDir, name + ".log").delete();
    }
  }
}
