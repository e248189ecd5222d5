/* Stand-in for the maker's mail attachment model (com.lanbelor.generalpurpose); written from the callers. */
package com.lanbelor.generalpurpose.utils.email;

/** An attachment of a mail: its content and file name, which is also its content id (cid:). */
public abstract class EmailContentAttachmentBase {

  private final String fileName;

  protected EmailContentAttachmentBase(String fileName) {
    this.fileName = fileName;
  }

  public String fileName() {
    return fileName;
  }

  public abstract byte[] content() throws Exception;
}
