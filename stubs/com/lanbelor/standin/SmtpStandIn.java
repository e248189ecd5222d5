/*
 * Stand-in for the mail server the QR code mails go to: a GreenMail SMTP server (com.icegreen:greenmail) on
 * 127.0.0.1 that accepts the configured user and keeps the mails; the command-line start prints each mail and
 * writes it, and its attachments, to a folder.
 */
package com.lanbelor.standin;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class SmtpStandIn {

  private final GreenMail mail;

  public SmtpStandIn(int port, String user, String password) {
    // GreenMail keeps each accepted mail in memory for received() and does not relay it to the
    // recipients' own servers, unlike a real mail server.
    mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    mail.setUser(user, user, password);
  }

  public int start() {
    mail.start();
    return mail.getSmtp().getPort();
  }

  public void stop() {
    mail.stop();
  }

  /** The mails received so far. */
  public MimeMessage[] received() {
    return mail.getReceivedMessages();
  }

  /**
   * The parts of a multipart mail, read from its raw content (the mail handlers of javax.mail, which the gateway
   * sends with, stand beside those of jakarta.mail on the class path and can't serve getContent()).
   */
  public static Multipart parts(MimeMessage m) throws Exception {
    return new MimeMultipart(new ByteArrayDataSource(m.getRawInputStream(), m.getContentType()));
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 4) {
      System.err.println("usage: SmtpStandIn port user password folder");
      System.exit(2);
    }
    SmtpStandIn s = new SmtpStandIn(Integer.parseInt(args[0]), args[1], args[2]);
    Path dir = Files.createDirectories(Path.of(args[3]));
    System.out.println("SMTP stand-in listening on 127.0.0.1:" + s.start() + ", mails go to " + dir.toAbsolutePath());
    for (int n = 0;; Thread.sleep(500))
      for (MimeMessage m : Arrays.copyOfRange(s.received(), n, s.received().length)) {
        n++;
        System.out.println("mail " + n + " to " + Arrays.toString(m.getAllRecipients()) + ": " + m.getSubject());
        try (OutputStream out = new FileOutputStream(dir.resolve("mail-" + n + ".eml").toFile())) {
          m.writeTo(out);
        }
        if (m.isMimeType("multipart/*")) {
          Multipart mp = parts(m);
          for (int i = 0; i < mp.getCount(); i++) {
            BodyPart p = mp.getBodyPart(i);
            if (p.getFileName() != null)
              Files.write(dir.resolve("mail-" + n + "-" + p.getFileName()), p.getInputStream().readAllBytes());
          }
        }
      }
  }
}
