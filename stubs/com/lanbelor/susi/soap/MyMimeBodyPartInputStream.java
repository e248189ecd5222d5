/* Stand-in for the host framework's MIME part reader (com.lanbelor.susi): the body of one part of a multipart
 * stream, read up to the next boundary. */
package com.lanbelor.susi.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads the body of the part the stream stands in, up to the delimiter CRLF + boundary ("--" + the boundary
 * parameter). The delimiter line is consumed: afterwards the stream stands at the next part's headers, or
 * finalBoundaryFound tells that the delimiter was the closing one ("--" after it).
 */
public class MyMimeBodyPartInputStream extends InputStream {

  private final PushbackInputStream in;
  private final byte[] delimiter;
  private boolean partEnd;
  public boolean finalBoundaryFound = false;

  public MyMimeBodyPartInputStream(InputStream in, byte[] boundary) {
    this.in = new PushbackInputStream(in, boundary.length + 2);
    this.delimiter = new byte[boundary.length + 2];
    delimiter[0] = '\r';
    delimiter[1] = '\n';
    System.arraycopy(boundary, 0, delimiter, 2, boundary.length);
  }

  @Override
  public int read() throws IOException {
    if (partEnd)
      return -1;
    int b = in.read();
    if (b != delimiter[0])
      return b;
    byte[] buf = new byte[delimiter.length];
    buf[0] = (byte) b;
    int n = 1;
    while (n < delimiter.length) {
      int c = in.read();
      if (c == -1 || (byte) c != delimiter[n]) {
        if (c != -1)
          in.unread(c);
        in.unread(buf, 1, n - 1);
        return b;
      }
      buf[n++] = (byte) c;
    }
    partEnd = true;
    int c1 = in.read(), c2 = in.read();
    finalBoundaryFound = c1 == '-' && c2 == '-';
    if (!finalBoundaryFound) {
      // the rest of the delimiter line (transport padding, CRLF)
      for (int c = c1 == '\n' ? c1 : c2; c != '\n' && c != -1; c = in.read())
        ;
    }
    return -1;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0)
      return 0;
    int n = 0;
    while (n < len) {
      int c = read();
      if (c == -1)
        break;
      b[off + n++] = (byte) c;
      if (in.available() == 0 && n > 0)
        break;
    }
    return n == 0 ? -1 : n;
  }
}
