// Stand-in for the IDE host: a VFS event about an existing file.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public final class VFileDeleteEvent extends VFileEvent {
  public VFileDeleteEvent(VirtualFile file) {
    super(file);
  }
}
