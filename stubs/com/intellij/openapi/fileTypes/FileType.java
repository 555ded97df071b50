// Stand-in for the IDE host: the type of a file, telling binary files apart.
package com.intellij.openapi.fileTypes;

public interface FileType {
  boolean isBinary();
}
