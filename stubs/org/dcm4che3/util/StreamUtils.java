/* Stand-in for dcm4che 3.x (org.dcm4che3.util.StreamUtils, not on Maven Central): stream copy. */
package org.dcm4che3.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

  public static void copy(InputStream in, OutputStream out, byte[] buf) throws IOException {
    for (int n; (n = in.read(buf)) > 0;)
      out.write(buf, 0, n);
  }

  public static void copy(InputStream in, OutputStream out) throws IOException {
    copy(in, out, new byte[4096]);
  }
}
