/* Stand-in for the maker's SOAP attachment (com.lanbelor.soap); written from the callers. */
package com.lanbelor.soap.parameter;

import javax.activation.DataHandler;

/** An attachment of a multipart SOAP message: its data, MIME type and Content-ID. */
public class SoapAttachment {

  private final DataHandler attachment;
  private final String mimeType;
  private final String contentID;
  private String parentNs;
  private String elementName;
  private boolean inline;
  private String parentElementName;

  /** @param contentId the Content-ID, with or without angle brackets */
  public SoapAttachment(DataHandler attachment, String mimeType, String contentId) {
    if (attachment == null)
      throw new IllegalArgumentException("attachment data is null");
    this.attachment = attachment;
    this.mimeType = mimeType;
    this.contentID = contentId == null ? null : contentId.startsWith("<") ? contentId : "<" + contentId + ">";
  }

  /**
   * An attachment that the message creation places into the body: an element elementName (namespace parentNs) is
   * added to the parentElementName element whose DocumentUniqueId is the content id, holding an xop:Include of the
   * attachment or, with inline, its Base64 text.
   */
  public SoapAttachment(DataHandler attachment, String mimeType, String contentId, String parentNs, String elementName, boolean inline,
      String parentElementName) {
    this(attachment, mimeType, contentId);
    this.parentNs = parentNs;
    this.elementName = elementName;
    this.inline = inline;
    this.parentElementName = parentElementName;
  }

  public String getParentNs() {
    return parentNs;
  }

  public String getElementName() {
    return elementName;
  }

  public boolean isInline() {
    return inline;
  }

  public String getParentElementName() {
    return parentElementName;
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
