/*
 * Records the before and after bytes of project source files changed by VFS refreshes while
 * tracking is on, and turns them into decoded text changes on demand. The background listener
 * stores before-bytes keyed by event in before(), then fills in after-bytes for the same event in
 * after(). takeSnapshot refreshes the requested paths, waits a registry-configured delay, then
 * collectChanges drains the finished entries. resume clears old state before capture starts, and
 * pause stops new entries while after() can still complete pending ones.
 */
package com.intellij.code.provenance.core.llm.listeners.helpers

import com.intellij.code.provenance.core.events.utils.decodeBinaryContent
import com.intellij.code.provenance.core.events.utils.getProjectDirectory
import com.intellij.code.provenance.core.events.utils.isSourceFile
import com.intellij.code.provenance.core.events.utils.isTooBigContent
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListenerBackgroundable
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.util.ArrayUtil
import kotlinx.coroutines.delay
import org.jetbrains.annotations.VisibleForTesting
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class ProvenanceVfsTracker(private val project: Project) : Disposable {
  @Volatile
  var isActive = false
    private set
  /**
   * Keyed by the event object, so before() and after() for one event meet at a single entry;
   * putIfAbsent keeps the first captured before-bytes.
   */
  private val changedContents = ConcurrentHashMap<VFileEvent, RawChange>()
  private val connection = project.messageBus.connect(this)

  init {
    connection.subscribe(VirtualFileManager.VFS_CHANGES_BG, object : BulkFileListenerBackgroundable {
      override fun before(events: List<VFileEvent>) {
        if (!isActive) return

        events.forEach { event ->
          if (!event.isFromRefresh) return@forEach

          // Creation events are recorded ahead of the project check, which after() applies;
          // entries it rejects never get after-bytes and expire in collectChanges.
          if (event is VFileCreateEvent) {
            if (!event.isDirectory) {
              // A created file has no prior content, so its before side is empty; directory
              // creations are ignored.
              changedContents.putIfAbsent(event, RawChange(ArrayUtil.EMPTY_BYTE_ARRAY))
            }

            return@forEach
          }

          val file = event.file ?: return@forEach
          val isTrackableEvent = isInProject(file) && (
            event is VFileContentChangeEvent
            || event is VFileDeleteEvent
            || event is VFileMoveEvent
          )

          if (isTrackableEvent) {
            val fileSize = file.length

            if (isTooBigContent(fileSize)) {
              LOG.debug("Skipping [before] a change of a too big file (${StringUtil.formatFileSize(fileSize)}): ${file.path}")
              return@forEach
            }

            // If the read fails, no entry is made, so after() also skips this event.
            val beforeBytes = runCatching { file.contentsToByteArray() }.getOrNull() ?: return@forEach

            changedContents.putIfAbsent(event, RawChange(beforeBytes))
          }
        }
      }

      override fun after(events: List<VFileEvent>) {
        events.forEach { event ->
          if (!event.isFromRefresh) return@forEach

          // Only events that before() recorded are completed here; this does not check isActive,
          // so entries started before pause still finish.
          val rawChange = changedContents[event] ?: return@forEach

          if (event is VFileDeleteEvent) {
            // The deleted file is not read; empty after-bytes turn the change into a full removal
            // once decoded.
            rawChange.afterBytes = ArrayUtil.EMPTY_BYTE_ARRAY
            return@forEach
          }

          val file = event.file ?: return@forEach
          val isTrackableEvent = isInProject(file) && (
            event is VFileContentChangeEvent
            || event is VFileCreateEvent
            || event is VFileMoveEvent
          )

          if (isTrackableEvent) {
            val fileSize = file.length

            if (isTooBigContent(fileSize)) {
              LOG.debug("Skipping [after] a change of a too big file (${StringUtil.formatFileSize(fileSize)}): ${file.path}")
              // Drops the entry so a file that grew too big is not reported, even though its
              // before-bytes were captured.
              changedContents.remove(event)
              return@forEach
            }

            // On a read failure afterBytes stays null, and collectChanges later discards the
            // entry.
            val afterBytes = runCatching { file.contentsToByteArray() }.getOrNull() ?: return@forEach

            rawChange.afterBytes = afterBytes
          }
        }
      }
    })
  }

  override fun dispose() {
    changedContents.clear()
  }

  fun pause() {
    isActive = false
  }

  fun resume() {
    changedContents.clear()
    isActive = true
  }

  /**
   * Only events whose after() ran before collectChanges are returned; the delay gives the listener
   * time to finish.
   */
  suspend fun takeSnapshot(paths: List<String>): List<VfsFileChange> {
    if (paths.isNotEmpty()) {
      refreshPaths(paths)
    }

    delay(snapshotDelay)

    return collectChanges()
  }

  private fun refreshPaths(paths: List<String>) {
    val filesToRefresh = paths.mapNotNull { path ->
      runCatching {
        // Each path is resolved against the project directory; paths that fail to resolve are
        // dropped by mapNotNull.
        getProjectDirectory(project).resolve(path)
      }.getOrNull()?.toFile()
    }
    // Synchronous, non-recursive refresh of just these files, so the resulting events arrive
    // through the listener above.
    VfsUtil.markDirtyAndRefresh(false, false, true, *filesToRefresh.toTypedArray())
  }

  @VisibleForTesting
  internal fun collectChanges(): List<VfsFileChange> {
    val now = System.currentTimeMillis()

    val finalizedChangesBytes = mutableMapOf<VFileEvent, Pair<ByteArray, ByteArray>>()

    changedContents.entries.forEach { entry ->
      val event = entry.key
      val rawChange = entry.value

      val afterBytes = rawChange.afterBytes

      if (afterBytes == null) {
        // With DEFAULT_TTL of 1, an incomplete entry survives the first collect (ttl goes from 1
        // to 0) and is removed on the second, or at once if older than 30 seconds.
        val isTimedOut = now - rawChange.timestamp > DISCARD_OLD_CHANGES_TIME_LIMIT_MS

        if (rawChange.ttl > 0 && !isTimedOut) {
          rawChange.ttl--
        }
        else {
          changedContents.remove(event)
        }
      }
      else {
        // Both sides are copied out first so decoding happens after the map is drained.
        finalizedChangesBytes[event] = rawChange.beforeBytes to afterBytes

        changedContents.remove(event)
      }
    }

    return buildList {
      finalizedChangesBytes.entries.forEach { entry ->
        val event = entry.key
        val (beforeBytes, afterBytes) = entry.value

        val file = event.file ?: return@forEach

        val beforeContent = runCatching { decodeBinaryContent(beforeBytes, file) }.getOrNull() ?: return@forEach
        val afterContent = runCatching { decodeBinaryContent(afterBytes, file) }.getOrNull() ?: return@forEach

        // Changes whose decoded text is identical, such as a rewrite with the same content, are
        // not reported.
        if (!beforeContent.contentEquals(afterContent)) {
          add(VfsFileChange(file, beforeContent, afterContent))
        }
      }
    }
  }

  /**
   * timestamp is the creation time used for the 30-second expiry; ttl counts the collects an
   * incomplete entry may survive.
   */
  private class RawChange(
    val beforeBytes: ByteArray,
    var afterBytes: ByteArray? = null,
    var ttl: Int = DEFAULT_TTL,
    var timestamp: Long = System.currentTimeMillis(),
  )

  private fun isInProject(file: VirtualFile): Boolean {
    /**
     * A prefix test on the path's name elements, so a sibling directory such as `project2` is
     * outside `project`.
     */
    return file.isSourceFile && Path.of(file.path).startsWith(getProjectDirectory(project))
  }

  companion object {
    private const val DEFAULT_TTL = 1
    private const val DISCARD_OLD_CHANGES_TIME_LIMIT_MS = 30_000
    /**
     * Read from the registry on each access, so a changed value applies at the next snapshot; the
     * default is 1000 ms.
     */
    private val snapshotDelay: Duration
      get() = Registry.intValue("intellij.code.provenance.vfs.snapshot.delay.ms", 1000).toDuration(DurationUnit.MILLISECONDS)

    private val LOG: Logger = logger<ProvenanceVfsTracker>()
  }
}
