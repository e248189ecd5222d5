/* Stand-in for the maker's Hyperledger provenance client (com.lanbelor.hyperledger.client); a plain stand-in that answers from the
 * provenance records supplied to it, written from the callers. */
package com.lanbelor.hyperledger.client;

import com.lanbelor.hyperledger.client.configuration.HLConsumerConfiguration;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xml.reader.XmlReader;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import org.w3c.dom.Document;

/**
 * The provenance of a document: the ledger folder holds one record per document, named by the SHA-256 of its bytes in lower-case hex
 * ({@code <sha256>.xml}, a PROV-XML document); a document without a record has no provenance.
 */
public class ProvenanceSupplier {

  private final X509Certificate cert;
  private final HLConsumerConfiguration consumer;

  public ProvenanceSupplier(PrivateKey key, X509Certificate cert, HLConsumerConfiguration consumer) {
    this.cert = cert;
    this.consumer = consumer;
  }

  /** the record of the document, or null when the ledger holds none */
  public Document getProvenance(byte[] document, boolean isXML, boolean isCDA, STL stl) throws Exception {
    String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(document));
    File record = new File(consumer.client().ledgerDir(), hash + ".xml");
    stl.debug("provenance of " + hash + " (xml " + isXML + ", cda " + isCDA + ") for " + cert.getSubjectX500Principal() + ": " + record.isFile());
    return record.isFile() ? new XmlReader().read(Files.readAllBytes(record.toPath())) : null;
  }
}
