package com.intellij.code.provenance.core.llm

import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.core.ProvenanceStore
import com.intellij.code.provenance.core.events.detection.DocumentChangeKindDetector
import com.intellij.ml.llm.chat.session.FrontendSession
import com.intellij.ml.llm.codeGeneration.multifile.LLM_DIFF_COLLECTOR_KEY
import com.intellij.ml.llm.codeGeneration.multifile.core.collector.LlmDiffCollector
import com.intellij.ml.llm.core.chat.session.impl.ChatSessionImpl
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VfsUtil
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope

const val NES_FLAG = "intellij.code.provenance.nes.enabled"
const val PROVENANCE_FLAG = "intellij.code.provenance.enabled"
const val SNAPSHOT_DELAY = "intellij.code.provenance.vfs.snapshot.delay.ms"

/** Opens a project on [directory] whose coroutines run on the test's scheduler. */
fun TestScope.openTestProject(directory: Path): Project =
  ProjectManager.openProject(directory, StandardTestDispatcher(testScheduler))

/** Opens an editor on a new empty project file, as the host does. */
fun openEditor(project: Project, path: String): Editor {
  val file = Files.createFile(Path.of(project.basePath!!).resolve(path))
  return EditorFactory.getInstance().createEditor(Document(""), project, VfsUtil.findFile(file, true))
}

/** Types [text] one character at a time, or pastes it at once. */
fun Editor.type(offset: Int, text: String, paste: Boolean = false) {
  val edits = if (paste) listOf(text) else text.map { it.toString() }
  var at = offset
  for (edit in edits) {
    val command = if (paste) DocumentChangeKindDetector.PASTE_COMMAND_NAME else "Typing"
    CommandProcessor.getInstance().executeCommand(project, { document.insertString(at, edit) }, command, null)
    at += edit.length
  }
}

/** A chat session with a diff collector, as the chat host creates it. */
fun newChatSession(): ChatSessionImpl =
  ChatSessionImpl(FrontendSession()).apply { sessionInfo.putUserData(LLM_DIFF_COLLECTOR_KEY, LlmDiffCollector()) }

fun ChatSessionImpl.collector(): LlmDiffCollector = sessionInfo.getUserData(LLM_DIFF_COLLECTOR_KEY)!!

fun Project.entries(): List<ProvenanceEntry> = ProvenanceStore.getInstance(this).getEntries()
