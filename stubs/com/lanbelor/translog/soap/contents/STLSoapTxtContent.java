/* Stand-in for the host framework's transaction log (com.lanbelor.translog); written from the callers in src/main/java. */
package com.lanbelor.translog.soap.contents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import com.lanbelor.translog.log.obj.STLContent;

/**
 * A SOAP message as text, serialised when it is written: the envelope only, or with
 * withAttachments the whole (MIME) message.
 */
public class STLSoapTxtContent extends STLContent {

  private final SOAPMessage msg;
  private final boolean withAttachments;

  public STLSoapTxtContent(SOAPMessage msg, String title, boolean withAttachments) {
    super(title);
    this.msg = msg;
    this.withAttachments = withAttachments;
  }

  @Override
  public String text() {
    if (msg == null) {
      return "null";
    }
    try {
      if (withAttachments) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        msg.writeTo(out);
        return out.toString(StandardCharsets.UTF_8);
      }
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter w = new StringWriter();
      t.transform(msg.getSOAPPart().getContent(), new StreamResult(w));
      return w.toString();
    } catch (SOAPException | IOException | TransformerException e) {
      return "[unable to serialise SOAP message: " + e + "]";
    }
  }
}
