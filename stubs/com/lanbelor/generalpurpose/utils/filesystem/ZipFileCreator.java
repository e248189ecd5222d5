/* Stand-in for the maker's zip utility (com.lanbelor.generalpurpose); written from the callers. */
package com.lanbelor.generalpurpose.utils.filesystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Zips the files of a folder (with their paths relative to it) into target.zip. */
public class ZipFileCreator {

  private final File sourceDir;
  private final File target;

  public ZipFileCreator(File sourceDir, File target) {
    this.sourceDir = sourceDir;
    this.target = target;
  }

  /** @param deleteSource true: the folder is deleted once it is zipped */
  public File zip(boolean deleteSource) throws IOException {
    File zip = new File(target.getPath() + ".zip");
    Path base = sourceDir.toPath();
    List<Path> files;
    try (Stream<Path> s = Files.walk(base)) {
      files = s.sorted().collect(Collectors.toList());
    }
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      for (Path f : files)
        if (Files.isRegularFile(f)) {
          out.putNextEntry(new ZipEntry(base.relativize(f).toString().replace(File.separatorChar, '/')));
          Files.copy(f, out);
          out.closeEntry();
        }
    }
    if (deleteSource)
      for (int i = files.size() - 1; i >= 0; i--)
        Files.delete(files.get(i));
    return zip;
  }
}
