/* Stand-in for the maker's mail content model (com.lanbelor.generalpurpose); written from the callers. */
package com.lanbelor.generalpurpose.utils.email;

import java.util.ArrayList;
import java.util.List;

/** Sender, recipients, subject, content type and attachments of a mail. */
public class EmailContentConfiguration {

  private String fromAddress;
  private String fromName;
  private String subject;
  private List<String> toAddresses = new ArrayList<String>();
  private String contentType = "text/html; charset=UTF-8";
  private List<EmailContentAttachmentBase> attachments = new ArrayList<EmailContentAttachmentBase>();

  public String getFromAddress() { return fromAddress; }
  public void setFromAddress(String fromAddress) { this.fromAddress = fromAddress; }
  public String getFromName() { return fromName; }
  public void setFromName(String fromName) { this.fromName = fromName; }
  public String getSubject() { return subject; }
  public void setSubject(String subject) { this.subject = subject; }
  public List<String> getToAddresses() { return toAddresses; }
  public void setToAddresses(List<String> toAddresses) { this.toAddresses = toAddresses; }
  public String getContentType() { return contentType; }
  public void setContentType(String contentType) { this.contentType = contentType; }
  public List<EmailContentAttachmentBase> getAttachments() { return attachments; }
  public void setAttachments(List<EmailContentAttachmentBase> attachments) { this.attachments = attachments; }
}
