// Stand-in for the IDE host: told of each batch of VFS events, before and after they are applied.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.util.List;

public interface BulkFileListenerBackgroundable {
  void before(List<VFileEvent> events);

  void after(List<VFileEvent> events);
}
