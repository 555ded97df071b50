/*
 * Checks the recent history and the provenance core. This covers when a typed change merges with
 * the next one, how the history stores a refused merge and caps its size, how addChange combines
 * changes, and what processFileChange records and under which path. It also checks the order in
 * which the kind detector tries its sources.
 */
package com.intellij.code.provenance.core.llm

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.core.ProvenanceEntry.SingleDocumentChange
import com.intellij.code.provenance.core.events.detection.DocumentChangeKindDetector
import com.intellij.code.provenance.core.events.listeners.EDITOR_CHANGE_KIND_KEY
import com.intellij.code.provenance.core.events.listeners.utils.processFileChange
import com.intellij.code.provenance.core.events.mergeableEvents.addChange
import com.intellij.code.provenance.core.llm.nes.RecentHistoryDocumentListener
import com.intellij.code.provenance.core.llm.nes.events.RecentHistoryDocumentChanges
import com.intellij.code.provenance.core.llm.nes.events.RecentHistoryEvent
import com.intellij.code.provenance.core.llm.nes.events.RecentHistoryEventsImpl
import com.intellij.code.provenance.core.llm.nes.events.RecentHistoryUserChanges
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.util.Disposer
import java.nio.file.Path
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The rules the recent history and the provenance core rest on. */
class HistoryRulesTest {
  @TempDir
  lateinit var directory: Path

  /**
   * Builds a history change that inserts text at offset into before, replacing old when given,
   * with the after text spliced from before. For example, offset 1 and "ab" into "x" give "xab".
   * The file a.kt, time 0 and an empty context stay fixed.
   */
  private fun change(offset: Int, text: String, before: String, kind: DocumentChangesKind = DocumentChangesKind.TYPING, old: String = "") =
    RecentHistoryDocumentChanges(
      SingleDocumentChange(offset, old.length, text),
      before, before.substring(0, offset) + text + before.substring(offset + old.length), old,
      "a.kt", 0L, RecentHistoryDocumentListener.ContextInfo(0, 0, 0, "", ""), kind,
    )

  /**
   * The inserted text of the event's entry, which is expected to be user changes, or the cast
   * throws.
   */
  private fun RecentHistoryEvent.inserted() = (entry as RecentHistoryUserChanges).newFragment

  @Test
  fun `merge joins only pure typing that continues the change on one line`() {
    val typed = change(1, "ab", "x")
    // typed inserted "ab" at 1, so it ends at offset 3 in "xab". Each refusal breaks one
    // condition: offset 2 is not that end, a newline is inserted, the kind is paste, "z" is
    // replaced, or the before text "xaX" is not typed's after text.
    assertFalse(typed.merge(change(2, "c", "xab")), "not at the end")
    assertFalse(typed.merge(change(3, "\n", "xab")), "new line")
    assertFalse(typed.merge(change(3, "c", "xab", DocumentChangesKind.PASTE)), "paste")
    assertFalse(typed.merge(change(3, "c", "xabz", old = "z")), "replacement")
    assertFalse(typed.merge(change(3, "c", "xaX")), "other text")
    // Refused merges leave the inserted text unchanged.
    assertEquals("ab", typed.inserted())
    // "c" at 3 into "xab" continues the typing, giving "abc".
    assertTrue(typed.merge(change(3, "c", "xab")))
    assertEquals("abc", typed.inserted())
  }

  @Test
  fun `history stores a refused merge apart and keeps the newest 1000 entries`() = runTest {
    val project = openTestProject(directory)
    val events = RecentHistoryEventsImpl.getInstance(project)
    events.add(change(1, "ab", "x"))
    // The newline cannot merge, so it is stored as its own entry after "ab".
    events.add(change(3, "\n", "xab"))
    // Runs the test scheduler's pending coroutines before the history is read.
    advanceUntilIdle()
    assertEquals(listOf("ab", "\n"), events.recentChanges().map { (it as RecentHistoryUserChanges).newFragment })
    repeat(1000) { events.add(RecentHistoryEvent.Atomic(change(0, "$it", "").entry)) }
    advanceUntilIdle()
    // After 1002 adds, the two oldest, "ab" and the newline, are dropped. The list runs oldest
    // first, "0" to "999", with 1000 entries.
    val entries = events.recentChanges().map { (it as RecentHistoryUserChanges).newFragment }
    assertEquals(listOf("0", "999"), listOf(entries.first(), entries.last()))
    assertEquals(1000, entries.size)
    Disposer.dispose(project)
  }

  @Test
  fun `addChange combines a change inside the last inserted text and appends any other`() {
    val ab = SingleDocumentChange(10, 0, "ab")
    assertEquals(listOf(ab), addChange(emptyList(), ab))
    // "c" at 12 starts right at the end of "ab", since 10 + 2 = 12, so it joins to give "abc".
    assertEquals(listOf(SingleDocumentChange(10, 0, "abc")), addChange(listOf(ab), SingleDocumentChange(12, 0, "c")))
    // "X" at 11 lands inside "ab", giving "aXb". Replacing 2 characters at 10 covers all of "ab",
    // giving "Y".
    assertEquals(listOf(SingleDocumentChange(10, 0, "aXb")), addChange(listOf(ab), SingleDocumentChange(11, 0, "X")))
    assertEquals(listOf(SingleDocumentChange(10, 0, "Y")), addChange(listOf(ab), SingleDocumentChange(10, 2, "Y")))
    val before = SingleDocumentChange(9, 0, "Z")
    // "Z" at 9 starts before the last change (start -1), so it is appended.
    assertEquals(listOf(ab, before), addChange(listOf(ab), before))
    val beyond = SingleDocumentChange(11, 2, "Z")
    // At 11, removing 2 characters reaches past the end of "ab" (start 1 + 2 > length 2), so it is
    // appended.
    assertEquals(listOf(ab, beyond), addChange(listOf(ab), beyond))
  }

  @Test
  fun `processFileChange records the differing middle of the texts under the resolved path`() = runTest {
    val project = openTestProject(directory)
    val kind = DocumentChangesKind.AI_CODE_GENERATION
    // The common prefix "fun " has length 4 and the common suffix "() = 1" has length 6, so the
    // change is offset 4, old length 1 (11 - 4 - 6), new "b".
    processFileChange(project, "src/a.kt", kind, "fun a() = 1", "fun b() = 1", 5L)
    // After the shared prefix "aa", nothing of before remains, so the suffix is 0 and the change
    // inserts "a" at 2.
    processFileChange(project, "/abs/b.kt", kind, "aa", "aaa", 6L)
    // Equal texts add no entry.
    processFileChange(project, "c.kt", kind, "same", "same", 7L)
    // The relative path is resolved under the project's base path, and the absolute one is kept as
    // it is.
    val expected = listOf(
      ProvenanceEntry("${project.basePath}/src/a.kt", kind, 5L, listOf(SingleDocumentChange(4, 1, "b"))),
      ProvenanceEntry("/abs/b.kt", kind, 6L, listOf(SingleDocumentChange(2, 0, "a"))),
    )
    assertEquals(expected, project.entries())
    Disposer.dispose(project)
  }

  @Test
  fun `detector prefers the editor's kind, then the paste command, then typing`() = runTest {
    val project = openTestProject(directory)
    val editor = openEditor(project, "a.kt")
    // The detector reads only the editor's data and the current command name, not this event.
    val event = DocumentEvent(editor.document, 0, "", "x")
    val detect = { DocumentChangeKindDetector.detect(project, editor, null, event) }
    val pasting = { block: () -> Unit ->
      CommandProcessor.getInstance().executeCommand(project, block, DocumentChangeKindDetector.PASTE_COMMAND_NAME, null)
    }
    // Outside any command the result is typing. Inside a command named Paste it is paste.
    assertEquals(DocumentChangesKind.TYPING, detect())
    pasting { assertEquals(DocumentChangesKind.PASTE, detect()) }
    editor.putUserData(EDITOR_CHANGE_KIND_KEY, DocumentChangesKind.AI_APPLY_SNIPPET)
    // Once the editor carries a kind, that kind wins even while pasting.
    pasting { assertEquals(DocumentChangesKind.AI_APPLY_SNIPPET, detect()) }
    Disposer.dispose(project)
  }
}
