/* Stand-in for the maker's PDF converter (com.lanbelor.pdf); written from the callers, over Apache FOP. */
package com.lanbelor.pdf;

import com.lanbelor.translog.log.msg.STL;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/** XML to PDF: an XSLT stylesheet turns the XML into XSL-FO, which FOP renders as PDF. */
public class PdfConverter {

  private final STL stl;

  public PdfConverter(STL stl) {
    this.stl = stl;
  }

  /** Writes the PDF of the XML, as the stylesheet lays it out, to out. */
  public void convertXmlToPdf(Document xml, String xsltPath, OutputStream out, String encoding) throws TransformerException, IOException, SAXException {
    File xslt = new File(xsltPath);
    stl.debug("XSL-FO stylesheet " + xslt.getAbsolutePath());
    Fop fop = FopFactory.newInstance(xslt.getAbsoluteFile().getParentFile().toURI()).newFop(MimeConstants.MIME_PDF, out);
    Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(xslt));
    t.setOutputProperty("encoding", encoding);
    t.transform(new DOMSource(xml), new SAXResult(fop.getDefaultHandler()));
  }
}
