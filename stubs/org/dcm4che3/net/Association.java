/* Stand-in for dcm4che 3.x's network part (org.dcm4che3.net): a plain association to a node of the DICOM device
 * network stand-in (com.lanbelor.standin.DimseStandIn), not the DICOM upper layer protocol. One request per
 * association: C-FIND, C-STORE or C-MOVE, each a line of text (command, AE titles, arguments) and data sets as
 * DICOM files, length first. */
package org.dcm4che3.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;

/**
 * Each request opens its own socket, sends a command line with both AE titles and the data
 * length-first, then reads a status and the returned data sets; real dcm4che 3.x instead opens
 * associations through ApplicationEntity.connect and answers with DIMSE responses.
 */
public class Association {

  private final String callingAET;
  private final String calledAET;
  private final String host;
  private final int port;
  private final SSLContext ssl;
  private final String[] protocols;
  private final String[] cipherSuites;

  /** an association to calledAET at host:port; TLS where key or trust managers are given */
  public Association(String callingAET, String calledAET, String host, int port, String[] cipherSuites, String[] protocols, KeyManager[] km,
      TrustManager[] tm) throws IOException {
    this.callingAET = callingAET;
    this.calledAET = calledAET;
    this.host = host;
    this.port = port;
    this.cipherSuites = cipherSuites;
    this.protocols = protocols;
    try {
      if (km != null || tm != null) {
        ssl = SSLContext.getInstance("TLS");
        ssl.init(km, tm, null);
      } else
        ssl = null;
    } catch (java.security.GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  private Socket open() throws IOException {
    if (ssl == null)
      return new Socket(host, port);
    SSLSocket s = (SSLSocket) ssl.getSocketFactory().createSocket(host, port);
    if (protocols != null)
      s.setEnabledProtocols(protocols);
    if (cipherSuites != null)
      s.setEnabledCipherSuites(cipherSuites);
    return s;
  }

  /** C-FIND at the level (STUDY, SERIES, IMAGE): the matches of the keys' values */
  public List<Attributes> cfind(String level, Attributes keys) throws IOException {
    return request("C-FIND " + level, keys);
  }

  /** C-STORE of the DICOM file */
  public void cstore(byte[] dicomFile) throws IOException {
    List<Attributes> none = request("C-STORE", null, dicomFile);
    if (none == null)
      throw new IOException("C-STORE refused");
  }

  /** C-MOVE of the matches of the keys to destAET: the number of instances moved */
  public int cmove(String destAET, Attributes keys) throws IOException {
    return request("C-MOVE " + destAET, keys).size();
  }

  private List<Attributes> request(String command, Attributes keys) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DicomOutputStream out = new DicomOutputStream(b, UID.ExplicitVRLittleEndian);
    out.writeDataset(null, keys);
    out.finish();
    return request(command, keys, b.toByteArray());
  }

  private List<Attributes> request(String command, Attributes keys, byte[] data) throws IOException {
    try (Socket s = open()) {
      // The fixed 60-second read timeout stands in for the timeouts that dcm4che 3.x takes from
      // its connection settings.
      s.setSoTimeout(60000);
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      out.writeUTF(command + " " + callingAET + " " + calledAET);
      out.writeInt(data.length);
      out.write(data);
      out.flush();
      DataInputStream in = new DataInputStream(s.getInputStream());
      String status = in.readUTF();
      if (!status.equals("OK"))
        throw new IOException(command + " to " + calledAET + "@" + host + ":" + port + ": " + status);
      List<Attributes> result = new ArrayList<Attributes>();
      for (int n = in.readInt(); n > 0; n--) {
        byte[] d = new byte[in.readInt()];
        in.readFully(d);
        result.add(new DicomInputStream(new ByteArrayInputStream(d)).readDatasetUntilPixelData());
      }
      return result;
    }
  }

  @Override
  public String toString() {
    return callingAET + "->" + calledAET + "@" + host + ":" + port + (ssl != null ? " (TLS)" : "");
  }
}
