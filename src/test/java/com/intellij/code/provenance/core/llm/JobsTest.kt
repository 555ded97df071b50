/*
 * Drives the module end to end, one test for each job. The jobs are editor typing and paste into
 * the recent history, the recent-changes provider, accepted next edits, chat file changes,
 * terminal commands, externally applied patches, and terminal path extraction. withProject gives
 * each test a fresh project in the temporary directory and disposes it even when the test fails.
 * The flags set as system properties are cleared after each test, so none reaches the next.
 */
package com.intellij.code.provenance.core.llm

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.llm.listeners.helpers.HybridTerminalCommandPathExtractor
import com.intellij.code.provenance.core.llm.nes.events.RecentHistoryEventsImpl
import com.intellij.code.provenance.core.llm.nes.events.RecentHistoryUserChanges
import com.intellij.ml.llm.aui.events.api.FileChangesBlockUpdatedEvent
import com.intellij.ml.llm.aui.events.api.FileContent
import com.intellij.ml.llm.aui.events.api.StepStatus
import com.intellij.ml.llm.aui.events.api.TerminalBlockUpdatedEvent
import com.intellij.ml.llm.aui.events.api.TextFileContent
import com.intellij.ml.llm.chat.shared.ChatSessionMessageBlockEvent
import com.intellij.ml.llm.codeGeneration.multifile.core.change.LlmDiffChangeGroup
import com.intellij.ml.llm.codeGeneration.multifile.core.change.PatchLlmDiffChangeImpl
import com.intellij.ml.llm.core.chat.session.ChatSessionHostListener
import com.intellij.ml.llm.core.chat.session.ChatSessionState
import com.intellij.ml.llm.core.chat.session.ChatSessionStorage
import com.intellij.ml.llm.nextEdits.backend.history.NextEditRecentFileChangesFactory
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePath
import com.intellij.ml.llm.nextEdits.frontend.session.NextEditSessionListener
import com.intellij.ml.llm.nextEdits.frontend.session.step.NextEditSessionStep
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** One test a job, driving the module through the stand-in host from plugin.xml. */
class JobsTest {
  @TempDir
  lateinit var directory: Path

  @AfterEach
  fun clearFlags() {
    System.clearProperty(NES_FLAG)
    System.clearProperty(PROVENANCE_FLAG)
    System.clearProperty(SNAPSHOT_DELAY)
  }

  /**
   * The test body runs in a TestScope, so it can call advanceUntilIdle before reading results.
   */
  private fun withProject(test: suspend TestScope.(Project) -> Unit) = runTest {
    val project = openTestProject(directory)
    try {
      test(project)
    }
    finally {
      Disposer.dispose(project)
    }
  }

  /**
   * The inserted texts of the recent history. Every entry is expected to be a user change, or the
   * cast throws.
   */
  private suspend fun Project.userChanges() =
    RecentHistoryEventsImpl.getInstance(this).recentChanges().map { (it as RecentHistoryUserChanges).newFragment }

  /**
   * Null while no extension gives a provider for this project.
   */
  private fun Project.provider() =
    NextEditRecentFileChangesFactory.EP_NAME.extensionList.firstNotNullOfOrNull { it.getProvider(this) }

  @Test
  fun `editors record typing merged per line and paste, only with the flag on`() = withProject { project ->
    System.setProperty(NES_FLAG, "true")
    // Types "fun main" at 0, then pastes "()\n" at 8, right after it. The paste is expected as a
    // separate entry.
    openEditor(project, "a.kt").apply { type(0, "fun main"); type(8, "()\n", paste = true) }
    System.clearProperty(NES_FLAG)
    // With the flag cleared, typing in b.kt is expected to leave no entry.
    openEditor(project, "b.kt").type(0, "x")
    advanceUntilIdle()
    assertEquals(listOf("fun main", "()\n"), project.userChanges())
  }

  @Test
  fun `provider gives the newest changes first and one file's changes in order`() = withProject { project ->
    assertNull(project.provider())
    System.setProperty(NES_FLAG, "true")
    val a = openEditor(project, "a.kt")
    a.type(0, "ab")
    openEditor(project, "b.kt").type(0, "X", paste = true)
    // The newline is typed after "ab" in a.kt but cannot merge with it, so a.kt ends with two
    // entries.
    a.type(2, "\n")
    advanceUntilIdle()
    val provider = project.provider()!!
    // The two newest changes come newest first: a.kt's newline, then b.kt's X. Asking for 0 gives
    // none, and one file's changes come oldest first.
    assertEquals(listOf("a.kt" to "\n", "b.kt" to "X"), provider.getMostRecentChanges(2).map { it.first.path to it.second.newFragment })
    assertEquals(emptyList<Any>(), provider.getMostRecentChanges(0))
    assertEquals(listOf("ab", "\n"), provider.getChanges(NextEditFilePath("a.kt")).map { it.newFragment })
  }

  @Test
  fun `an accepted next edit stays out of the user history unless provenance is off`() = withProject { project ->
    System.setProperty(NES_FLAG, "true")
    val editor = openEditor(project, "a.kt")
    // Inserts the step's text between the listeners' before and after calls, as the example host
    // does, but not inside a command.
    val accept = { text: String ->
      val step = NextEditSessionStep(0, text)
      NextEditSessionListener.EP_NAME.extensionList.forEach { it.beforeStepAccepted(editor, step) }
      editor.document.insertString(step.offset, step.text)
      NextEditSessionListener.EP_NAME.extensionList.forEach { it.afterStepAccepted(editor, step) }
    }
    // With provenance on, "next\n" stays out of the user history while the typed "a" is recorded.
    // With the provenance flag set to false, the accepted "off\n" is recorded as a user change.
    accept("next\n")
    editor.type(0, "a")
    System.setProperty(PROVENANCE_FLAG, "false")
    accept("off\n")
    advanceUntilIdle()
    assertEquals(listOf("a", "off\n"), project.userChanges())
  }

  @Test
  fun `completed file changes of the last stored session are recorded`() = withProject { project ->
    // Stored before the startup activity runs, so it is tracked as the last session.
    val session = newChatSession()
    project.service<ChatSessionStorage>().addChatSession(session)
    advanceUntilIdle()
    // A file content that is not text.
    val binary = object : FileContent {}
    // One character over 1024 * 1024.
    val big = TextFileContent("x".repeat(1024 * 1024 + 1))
    val changes = listOf(
      FileChangesBlockUpdatedEvent.Change("new.kt", null, TextFileContent("new")),
      FileChangesBlockUpdatedEvent.Change("old.kt", TextFileContent("val a = 1"), TextFileContent("val a = 2")),
      FileChangesBlockUpdatedEvent.Change("bin", TextFileContent(""), binary),
      FileChangesBlockUpdatedEvent.Change("big.kt", TextFileContent(""), big),
    )
    // The same changes are sent once in progress, then once completed.
    for (status in listOf(StepStatus.IN_PROGRESS, StepStatus.COMPLETED)) {
      session.frontendSession!!.eventsFlow.emit(ChatSessionMessageBlockEvent(FileChangesBlockUpdatedEvent(status, changes)))
    }
    advanceUntilIdle()
    // From nothing, new.kt records "new" at 0. "val a = 1" to "val a = 2" records "2" at 8. The
    // non-text change and the too-big change record nothing, and each entry has the
    // code-generation kind.
    assertEquals(listOf("new.kt@0+new", "old.kt@8+2"), project.entries().map {
      assertEquals(DocumentChangesKind.AI_CODE_GENERATION, it.kind)
      File(it.path).name + it.changes.joinToString { c -> "@${c.offset}+${c.newFragment}" }
    })
  }

  @Test
  fun `terminal commands record the files they name only while the session is busy`() = withProject { project ->
    System.setProperty(SNAPSHOT_DELAY, "10")
    advanceUntilIdle()
    val session = newChatSession()
    val publisher = project.messageBus.syncPublisher(ChatSessionHostListener.UPDATE_TOPIC)
    publisher.chatCreated(session)
    advanceUntilIdle()
    // Sets the session state and lets it settle, writes a.txt with the text, then sends a
    // completed terminal block whose command names a.txt.
    suspend fun run(state: ChatSessionState, text: String) {
      session.frontendSession!!.stateFlow.value = state
      advanceUntilIdle()
      Files.writeString(directory.resolve("a.txt"), text)
      val event = TerminalBlockUpdatedEvent(StepStatus.COMPLETED, "printf '$text' > a.txt")
      session.frontendSession!!.eventsFlow.emit(ChatSessionMessageBlockEvent(event))
      advanceUntilIdle()
    }
    // Only the busy run is expected to record. The idle run and the run after chatRemoved leave
    // nothing.
    run(ChatSessionState.Busy, "one")
    run(ChatSessionState.Idle, "two")
    publisher.chatRemoved(session)
    run(ChatSessionState.Busy, "three")
    assertEquals(listOf("one"), project.entries().map { it.changes.single().newFragment })
  }

  @Test
  fun `patches applied externally and keeping their path are recorded`() = withProject { project ->
    advanceUntilIdle()
    val session = newChatSession()
    // The session is announced on the host topic after the project's startup work has run.
    project.messageBus.syncPublisher(ChatSessionHostListener.UPDATE_TOPIC).chatCreated(session)
    advanceUntilIdle()
    val file = File("a.kt")
    val applied = PatchLlmDiffChangeImpl(file, file, "a", "ab", 1L, isAppliedExternally = true)
    // Same path, but applied in the editor, so it is expected to be skipped.
    val inEditor = applied.copy(resultContent = "ac", isAppliedExternally = false)
    // The second, empty group adds nothing.
    session.collector().changesFlow.emit(listOf(LlmDiffChangeGroup(listOf(applied, inEditor)), LlmDiffChangeGroup(emptyList())))
    advanceUntilIdle()
    // "a" to "ab" records "b".
    assertEquals(listOf("b"), project.entries().map { it.changes.single().newFragment })
  }

  @Test
  fun `terminal path extraction`() {
    // The expected order puts out.log before src/A.kt, both found inside the bash -c string, then
    // build from mkdir.
    assertEquals(
      listOf("out.log", "src/A.kt", "build"),
      HybridTerminalCommandPathExtractor.extractPaths("git commit -m x && bash -c 'cat src/A.kt > out.log' ; mkdir build"),
    )
  }
}
