// Stand-in for the IDE host: the local file system, keeping the content it last read of each known file,
// and its refresh, which publishes the differences from the disk to every open project.
package com.intellij.openapi.vfs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListenerBackgroundable;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VfsUtil {
  private static final Map<Path, VirtualFile> files = new ConcurrentHashMap<>();

  /** The known file at the path; an unknown one is read from the disk when refreshIfNeeded is set. */
  public static VirtualFile findFile(Path path, boolean refreshIfNeeded) {
    Path key = path.toAbsolutePath().normalize();
    VirtualFile known = files.get(key);
    if (known != null || !refreshIfNeeded || !Files.exists(key)) return known;
    return files.computeIfAbsent(key, VfsUtil::load);
  }

  private static VirtualFile load(Path path) {
    boolean directory = Files.isDirectory(path);
    return new VirtualFile(path, directory, directory ? null : read(path));
  }

  private static byte[] read(Path path) {
    try {
      return Files.readAllBytes(path);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Compares the given files with the disk and publishes one batch of events; the flags are not used here. */
  public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, File... ioFiles) {
    List<VFileEvent> events = new ArrayList<>();
    List<Runnable> updates = new ArrayList<>();
    for (File ioFile : ioFiles) {
      Path path = ioFile.toPath().toAbsolutePath().normalize();
      VirtualFile known = files.get(path);
      if (known == null && Files.exists(path)) {
        VFileCreateEvent event = new VFileCreateEvent(Files.isDirectory(path));
        events.add(event);
        updates.add(() -> event.setFile(findFile(path, true)));
      }
      else if (known != null && !Files.exists(path)) {
        events.add(new VFileDeleteEvent(known));
        updates.add(() -> files.remove(path));
      }
      else if (known != null && !known.isDirectory() && !Arrays.equals(known.content, read(path))) {
        events.add(new VFileContentChangeEvent(known));
        updates.add(() -> known.content = read(path));
      }
    }
    if (events.isEmpty()) return;
    for (Project project : ProjectManager.INSTANCE.getOpenProjects()) publisher(project).before(events);
    updates.forEach(Runnable::run);
    for (Project project : ProjectManager.INSTANCE.getOpenProjects()) publisher(project).after(events);
  }

  private static BulkFileListenerBackgroundable publisher(Project project) {
    return project.getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES_BG);
  }
}
