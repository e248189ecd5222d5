/* Stand-in for the host framework's file container of streamed SOAP attachments (com.lanbelor.susi): the
 * attachment of an answer goes into a file of a folder, named by an id. */
package com.lanbelor.susi.soap.msg;

import java.io.File;

public class FileContainerStreamHandler {

  private final File dir;
  private String id;

  public FileContainerStreamHandler(File dir) {
    this.dir = dir;
  }

  /** the name of the file the attachment is written to */
  public void setID(String id) {
    this.id = id;
  }

  public File file() {
    return new File(dir, id);
  }
}
