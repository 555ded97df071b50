// Stand-in for the IDE host: the topic of VFS changes, published by VfsUtil.markDirtyAndRefresh.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.BulkFileListenerBackgroundable;
import com.intellij.util.messages.Topic;

public final class VirtualFileManager {
  public static final Topic<BulkFileListenerBackgroundable> VFS_CHANGES_BG = new Topic<>(BulkFileListenerBackgroundable.class);
}
