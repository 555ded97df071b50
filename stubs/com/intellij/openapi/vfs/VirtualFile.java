// Stand-in for the IDE host: a local file or directory, serving the content the VFS last read.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class VirtualFile {
  private final Path nioPath;
  private final boolean directory;
  volatile byte[] content;

  VirtualFile(Path nioPath, boolean directory, byte[] content) {
    this.nioPath = nioPath;
    this.directory = directory;
    this.content = content;
  }

  /** The absolute path, with '/' separators. */
  public String getPath() {
    return nioPath.toString().replace('\\', '/');
  }

  public boolean isDirectory() {
    return directory;
  }

  public long getLength() {
    return directory ? 0 : content.length;
  }

  public byte[] contentsToByteArray() throws IOException {
    if (directory) throw new IOException("Directory: " + nioPath);
    return content.clone();
  }

  public Charset getCharset() {
    return StandardCharsets.UTF_8;
  }

  /** A file holding a zero byte is binary. */
  public FileType getFileType() {
    boolean binary = false;
    for (byte b : directory ? new byte[0] : content) binary |= b == 0;
    boolean isBinary = binary;
    return () -> isBinary;
  }

  @Override
  public String toString() {
    return getPath();
  }
}
