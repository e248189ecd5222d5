/*
 * Stand-in for a node of a DICOM device network (an archive answering C-FIND, taking C-STORE and moving by C-MOVE),
 * over a folder of DICOM files (*.dcm), read anew for every request. Plain: it speaks the association stand-in's
 * protocol (org.dcm4che3.net.Association), not the DICOM upper layer protocol, and accepts every AE title.
 * C-FIND matches the keys' values ('*' as wildcard, empty values are return keys) and answers the matches' data sets
 * (up to the pixel data); C-STORE writes {SOPInstanceUID}.dcm; C-MOVE stores the matches at the destination
 * AE title, known from the arguments AET=host:port.
 * Start: java com.lanbelor.standin.DimseStandIn port folder [AET=host:port ...]
 */
package com.lanbelor.standin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.net.Association;

public class DimseStandIn {

  private final File folder;
  private final Map<String, String> destinations = new HashMap<String, String>();
  private ServerSocket server;

  public DimseStandIn(int port, File folder, Map<String, String> destinations) throws IOException {
    this.folder = folder;
    this.destinations.putAll(destinations);
    folder.mkdirs();
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread t = new Thread(this::serve, "dimse-" + port);
    t.setDaemon(true);
    t.start();
  }

  public int port() {
    return server.getLocalPort();
  }

  public void stop() throws IOException {
    server.close();
  }

  public static void main(String[] args) throws Exception {
    Map<String, String> dest = new HashMap<String, String>();
    for (int i = 2; i < args.length; i++)
      dest.put(args[i].split("=")[0], args[i].split("=")[1]);
    DimseStandIn s = new DimseStandIn(Integer.parseInt(args[0]), new File(args[1]), dest);
    System.out.println("DICOM node stand-in on 127.0.0.1:" + s.port() + " over " + args[1]);
    Thread.currentThread().join();
  }

  private void serve() {
    while (!server.isClosed())
      try (Socket s = server.accept()) {
        answer(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
      } catch (IOException e) {
        if (!server.isClosed())
          System.err.println("DICOM node stand-in: " + e);
      }
  }

  private void answer(DataInputStream in, DataOutputStream out) throws IOException {
    String[] command = in.readUTF().split(" ");
    byte[] data = new byte[in.readInt()];
    in.readFully(data);
    List<byte[]> result = new ArrayList<byte[]>();
    try {
      if (command[0].equals("C-STORE")) {
        Attributes a = new DicomInputStream(new ByteArrayInputStream(data)).readDatasetUntilPixelData();
        Files.write(new File(folder, a.getString(Tag.SOPInstanceUID) + ".dcm").toPath(), data);
      } else {
        Attributes keys = new DicomInputStream(new ByteArrayInputStream(data)).readDatasetUntilPixelData();
        String[] dest = command[0].equals("C-MOVE") ? destinations.getOrDefault(command[1], "").split(":") : null;
        if (dest != null && dest.length != 2)
          throw new IOException("unknown move destination " + command[1]);
        Map<String, byte[]> seen = new HashMap<String, byte[]>();
        File[] files = folder.listFiles((d, n) -> n.endsWith(".dcm"));
        for (File f : files != null ? files : new File[0]) {
          byte[] file = Files.readAllBytes(f.toPath());
          Attributes a = new DicomInputStream(new ByteArrayInputStream(file)).readDatasetUntilPixelData();
          if (!matches(a, keys))
            continue;
          String level = command[0].equals("C-FIND") ? command[1] : "IMAGE";
          String key = a.getString(level.equals("STUDY") ? Tag.StudyInstanceUID : level.equals("SERIES") ? Tag.SeriesInstanceUID : Tag.SOPInstanceUID);
          if (dest != null)
            new Association(command[command.length - 1], command[1], dest[0], Integer.parseInt(dest[1]), null, null, null, null).cstore(file);
          // Each match is answered with its whole file, pixel data included, and C-MOVE also sends
          // the moved files back. A DICOM C-FIND SCP answers with only the requested keys, and a
          // C-MOVE SCP answers with sub-operation counts, not data sets.
          seen.putIfAbsent(key, file);
        }
        result.addAll(seen.values());
      }
    } catch (IOException | RuntimeException e) {
      out.writeUTF("failed: " + e.getMessage());
      out.flush();
      return;
    }
    out.writeUTF("OK");
    out.writeInt(result.size());
    for (byte[] r : result) {
      out.writeInt(r.length);
      out.write(r);
    }
    out.flush();
  }

  private static boolean matches(Attributes a, Attributes keys) {
    for (int t : keys.tags()) {
      String want = keys.getString(t);
      if (want == null)
        continue;
      String v = a.getString(t);
      // Only '*' acts as a wildcard, and the key's value is used as a pattern against the file's
      // value. DICOM C-FIND also does range matching for dates and times, such as
      // 20200101-20201231. In this stub such a range matches only a value equal to the whole
      // string.
      if (v == null || !v.matches(want.replace(".", "\\.").replace("*", ".*")))
        return false;
    }
    return true;
  }
}
