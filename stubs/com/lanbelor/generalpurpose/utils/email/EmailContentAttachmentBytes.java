/* Stand-in for the maker's mail attachment model (com.lanbelor.generalpurpose); written from the callers. */
package com.lanbelor.generalpurpose.utils.email;

/** An attachment held in memory. */
public class EmailContentAttachmentBytes extends EmailContentAttachmentBase {

  private final byte[] content;

  public EmailContentAttachmentBytes(byte[] content, String fileName) {
    super(fileName);
    this.content = content;
  }

  @Override
  public byte[] content() {
    return content;
  }
}
