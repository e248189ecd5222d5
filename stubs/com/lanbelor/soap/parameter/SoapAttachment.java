/* Stand-in for the maker's SOAP attachment (com.lanbelor.soap); written from the callers. */
package com.lanbelor.soap.parameter;

import javax.activation.DataHandler;

/** An attachment of a multipart SOAP message: its data, MIME type and Content-ID. */
public class SoapAttachment {

  private final DataHandler attachment;
  private final String mimeType;
  private final String contentID;

  /** @param contentId the Content-ID, with or without angle brackets */
  public SoapAttachment(DataHandler attachment, String mimeType, String contentId) {
    if (attachment == null)
      throw new IllegalArgumentException("attachment data is null");
    this.attachment = attachment;
    this.mimeType = mimeType;
    this.contentID = contentId == null ? null : contentId.startsWith("<") ? contentId : "<" + contentId + ">";
  }

  public DataHandler getAttachment() {
    return attachment;
  }

  public String getMimeType() {
    return mimeType;
  }

  /** The Content-ID in angle brackets. */
  public String getContentID() {
    return contentID;
  }
}
