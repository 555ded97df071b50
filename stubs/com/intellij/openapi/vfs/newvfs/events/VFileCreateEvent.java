// Stand-in for the IDE host: a VFS event about a new file, known only once the event is applied.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public final class VFileCreateEvent extends VFileEvent {
  private final boolean directory;

  public VFileCreateEvent(boolean directory) {
    super(null);
    this.directory = directory;
  }

  public boolean isDirectory() {
    return directory;
  }

  public void setFile(VirtualFile file) {
    this.file = file;
  }
}
