/* Stand-in for the maker's SMTP sender (com.lanbelor.generalpurpose); written from the callers, sending with
 * javax.mail. */
package com.lanbelor.generalpurpose.utils.email;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Sends a mail over SMTP: the content as the first part of a multipart/related message, each attachment as a
 * further part whose content id is its file name (so the content can show it with cid:). tls: SMTP over SSL;
 * starttls: upgrade a plain connection when the server offers it; a proxy server is used as SOCKS proxy.
 */
public class EmailSender {

  private final String server;
  private final int port;
  private final String user;
  private final String password;
  private final boolean tls;
  private final boolean starttls;
  private final boolean auth;
  private final boolean debug;
  private int mailPortProxy = -1;
  private String mailServerProxy;
  private String trustedHosts;
  private int timeout = -1;
  private int connectionTimeout = -1;

  public EmailSender(String server, int port, String user, String password, boolean tls, boolean starttls, boolean auth, boolean debug) {
    this.server = server;
    this.port = port;
    this.user = user;
    this.password = password;
    this.tls = tls;
    this.starttls = starttls;
    this.auth = auth;
    this.debug = debug;
  }

  public void setMailPortProxy(int port) { this.mailPortProxy = port; }
  /** SOCKS proxies are used without credentials here. */
  public void setMailPwdProxy(String pwd) { }
  public void setMailServerProxy(String server) { this.mailServerProxy = server; }
  /** SOCKS proxies are used without credentials here. */
  public void setMailUserProxy(String user) { }
  public void setTrustedHosts(String hosts) { this.trustedHosts = hosts; }
  public void setTimeout(int timeout) { this.timeout = timeout; }
  public void setConnectionTimeout(int timeout) { this.connectionTimeout = timeout; }

  public void execute(EmailContentConfiguration cfg, String content) throws Exception {
    String proto = tls ? "smtps" : "smtp";
    Properties p = new Properties();
    p.put("mail.transport.protocol", proto);
    p.put("mail." + proto + ".host", server);
    p.put("mail." + proto + ".port", String.valueOf(port));
    p.put("mail." + proto + ".auth", String.valueOf(auth));
    p.put("mail." + proto + ".starttls.enable", String.valueOf(starttls));
    if (trustedHosts != null)
      p.put("mail." + proto + ".ssl.trust", trustedHosts);
    if (timeout > 0)
      p.put("mail." + proto + ".timeout", String.valueOf(timeout));
    if (connectionTimeout > 0)
      p.put("mail." + proto + ".connectiontimeout", String.valueOf(connectionTimeout));
    if (mailServerProxy != null && mailPortProxy > 0) {
      p.put("mail." + proto + ".socks.host", mailServerProxy);
      p.put("mail." + proto + ".socks.port", String.valueOf(mailPortProxy));
    }
    Session session = Session.getInstance(p, !auth ? null : new Authenticator() {
      @Override
      protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
      }
    });
    session.setDebug(debug);

    MimeMessage m = new MimeMessage(session);
    m.setFrom(new InternetAddress(cfg.getFromAddress(), cfg.getFromName(), "UTF-8"));
    for (String to : cfg.getToAddresses())
      m.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
    m.setSubject(cfg.getSubject(), "UTF-8");
    m.setSentDate(new Date());
    MimeMultipart mp = new MimeMultipart("related");
    MimeBodyPart body = new MimeBodyPart();
    body.setContent(content, cfg.getContentType());
    mp.addBodyPart(body);
    for (EmailContentAttachmentBase a : cfg.getAttachments()) {
      MimeBodyPart part = new MimeBodyPart();
      String name = a.fileName();
      String type = name.toLowerCase().endsWith(".png") ? "image/png" : "application/octet-stream";
      part.setDataHandler(new DataHandler(new ByteArrayDataSource(a.content(), type)));
      part.setFileName(name);
      part.setContentID("<" + name + ">");
      mp.addBodyPart(part);
    }
    m.setContent(mp);
    m.saveChanges();
    Transport.send(m);
  }
}
