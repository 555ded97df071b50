// Stand-in for the IDE host: one VFS event; this host makes them only in a refresh.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class VFileEvent {
  protected VirtualFile file;

  protected VFileEvent(VirtualFile file) {
    this.file = file;
  }

  public VirtualFile getFile() {
    return file;
  }

  public boolean isFromRefresh() {
    return true;
  }
}
