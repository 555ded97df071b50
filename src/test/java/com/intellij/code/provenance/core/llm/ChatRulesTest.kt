/*
 * Checks the rules of the chat tracking. These cover which VFS refreshes the tracker reports and
 * when, when it drops an entry still waiting for its after content, which agent diff changes
 * become entries, and which paths are taken from terminal commands. The tests that open a project
 * dispose it at the end.
 */
package com.intellij.code.provenance.core.llm

import com.intellij.code.provenance.core.llm.listeners.ProvenanceChatSessionListener
import com.intellij.code.provenance.core.llm.listeners.helpers.HybridTerminalCommandPathExtractor
import com.intellij.code.provenance.core.llm.listeners.helpers.ProvenanceVfsTracker
import com.intellij.ml.llm.codeGeneration.multifile.core.change.LlmDiffChange
import com.intellij.ml.llm.codeGeneration.multifile.core.change.PatchLlmDiffChangeImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The rules the agent's tracking rests on. */
class ChatRulesTest {
  @TempDir
  lateinit var directory: Path

  /**
   * Renders each collected change as before>after, so a deletion shows as "one>" with nothing
   * after the >.
   */
  private fun ProvenanceVfsTracker.changes() = collectChanges().map { "${it.beforeContent}>${it.afterContent}" }

  @Test
  fun `tracker reports refreshed project changes only while resumed`() = runTest {
    // The project is opened on p. The file b.kt under p2 lies outside it even though p is a prefix
    // of that path string, and its change is expected to be left out.
    val file = Files.writeString(Files.createDirectories(directory.resolve("p")).resolve("a.kt"), "one")
    val sibling = Files.createDirectories(directory.resolve("p2")).resolve("b.kt")
    val project = openTestProject(file.parent)
    val tracker = ProvenanceVfsTracker(project)
    // Writes the text, then refreshes that file in the VFS synchronously, so the VFS events have
    // fired before the next line runs.
    val refresh = { text: String, at: Path -> Files.writeString(at, text); VfsUtil.markDirtyAndRefresh(false, false, true, at.toFile()) }
    refresh("two", file)
    // Before resume, a refreshed change is not reported.
    assertEquals(emptyList<String>(), tracker.changes())
    tracker.resume()
    refresh("x", sibling)
    refresh("three", file)
    // Only the file inside the project is reported, with its content before and after the refresh.
    assertEquals(listOf("two>three"), tracker.changes())
    tracker.pause()
    refresh("four", file)
    // After pause, a further change is not reported.
    assertEquals(emptyList<String>(), tracker.changes())
    Disposer.dispose(project)
  }

  @Test
  fun `an entry waiting for its after content outlives one collection unless older than 30 s`() = runTest {
    val file = Files.writeString(directory.resolve("a.kt"), "one")
    val project = openTestProject(directory)
    val tracker = ProvenanceVfsTracker(project).apply { resume() }
    val bus = project.messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES_BG)
    // Sends the before event of a delete, optionally ages the waiting entry, collects the given
    // number of times, then sends the after event and returns what the tracker reports.
    val deleted = { collections: Int, aged: Boolean ->
      val event = VFileDeleteEvent(VfsUtil.findFile(file, true))
      bus.before(listOf(event))
      if (aged) {
        // Reads the tracker's private map by reflection and moves each entry's timestamp back
        // 30001 ms, one millisecond past 30 s.
        val entries = ProvenanceVfsTracker::class.java.getDeclaredField("changedContents").apply { isAccessible = true }.get(tracker) as Map<*, *>
        for (entry in entries.values) entry!!.javaClass.getDeclaredField("timestamp").apply { isAccessible = true }.setLong(entry, System.currentTimeMillis() - 30_001)
      }
      repeat(collections) { tracker.collectChanges() }
      bus.after(listOf(event))
      tracker.changes()
    }
    // After one collection the entry still completes as a deletion, "one>", with empty after
    // content.
    assertEquals(listOf("one>"), deleted(1, false))
    // After two collections it is gone. After one collection it is also gone once aged.
    assertEquals(emptyList<String>(), deleted(2, false))
    assertEquals(emptyList<String>(), deleted(1, true))
    Disposer.dispose(project)
  }

  @Test
  fun `agent diffs skip changes not applied externally, deleted, moved, too big or not patches`() = runTest {
    val project = openTestProject(directory)
    val file = File("a.kt")
    val patch = PatchLlmDiffChangeImpl(file, file, "a", "ab", 1L, isAppliedExternally = true)
    val notPatch = object : LlmDiffChange {
      override val isAppliedExternally = true
      override val isNewFile = false
      override val isDeleted = false
      override val isCompleted = true
    }
    // Of the seven changes, the one not applied externally, the deleted one, the one moved to
    // b.kt, the one of 1024 * 1024 + 1 characters and the non-patch are all expected to be
    // skipped.
    ProvenanceChatSessionListener.getInstance(project).handleAgentDiff(newChatSession(), listOf(
      patch,
      patch.copy(resultContent = "x1", isAppliedExternally = false),
      patch.copy(resultContent = "x2", isDeleted = true),
      patch.copy(resultContent = "x3", filePath = File("b.kt")),
      patch.copy(resultContent = "x".repeat(1024 * 1024 + 1)),
      notPatch,
      patch.copy(originalContent = null, resultContent = "new"),
    ))
    // From "a" to "ab" the recorded fragment is "b", the differing middle. A null original counts
    // as empty, so the whole text "new" is inserted.
    assertEquals(listOf("b", "new"), project.entries().map { it.changes.single().newFragment })
    Disposer.dispose(project)
  }

  @Test
  fun `extractPaths cases`() {
    // The expected paths show the rules. Redirect targets count, but URLs, key=value words and
    // grep patterns do not. The git commit message and the git -C command give nothing. Nested
    // shell -c strings are searched and brace groups expand. Flags and .git are left out, and a
    // trailing colon is dropped. An escaped space joins one name, and a Windows path stays whole.
    val cases = mapOf(
      "cat a.kt | grep x > out.txt 2>&1 ; echo https://x.org key=value" to listOf("a.kt", "out.txt"),
      "/usr/bin/git add src/A.kt && git commit -m 'fix b.kt' && git -C dir add c.kt" to listOf("src/A.kt"),
      "bash -lc 'sh -c \"touch x.py\"'" to listOf("x.py"),
      "cp src/{main,test}/A.kt dist" to listOf("src/main/A.kt", "src/test/A.kt", "dist"),
      "rm -rf build .git" to listOf("build"),
      "mkdir -p gen && touch Makefile src/a.kt:" to listOf("gen", "Makefile", "src/a.kt"),
      "cat my\\ file.txt" to listOf("my file.txt"),
      "type C:\\src\\Main.kt" to listOf("C:\\src\\Main.kt"),
    )
    // The command is the assertion message, so a failing case names itself.
    for ((command, paths) in cases) assertEquals(paths, HybridTerminalCommandPathExtractor.extractPaths(command), command)
  }
}
