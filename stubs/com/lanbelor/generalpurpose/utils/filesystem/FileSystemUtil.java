/* Stand-in for the maker's file system utilities (com.lanbelor.generalpurpose); written from the callers. */
package com.lanbelor.generalpurpose.utils.filesystem;

import java.io.IOException;
import java.io.InputStream;

public class FileSystemUtil {

  /** the rest of the stream */
  public static byte[] readBytesFromStream(InputStream in) throws IOException {
    return in.readAllBytes();
  }
}
