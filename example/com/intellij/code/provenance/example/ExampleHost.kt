// An example host for the module: opens a project on the directory given as the argument, reads
// host actions from standard input, one a line, and prints what the module returned.
package com.intellij.code.provenance.example

import com.intellij.code.provenance.core.ProvenanceStore
import com.intellij.code.provenance.core.events.detection.DocumentChangeKindDetector
import com.intellij.ml.llm.aui.events.api.FileChangesBlockUpdatedEvent
import com.intellij.ml.llm.aui.events.api.StepStatus
import com.intellij.ml.llm.aui.events.api.TerminalBlockUpdatedEvent
import com.intellij.ml.llm.aui.events.api.TextFileContent
import com.intellij.ml.llm.chat.session.FrontendSession
import com.intellij.ml.llm.chat.shared.ChatSessionMessageBlockEvent
import com.intellij.ml.llm.codeGeneration.multifile.LLM_DIFF_COLLECTOR_KEY
import com.intellij.ml.llm.codeGeneration.multifile.core.change.LlmDiffChangeGroup
import com.intellij.ml.llm.codeGeneration.multifile.core.change.PatchLlmDiffChangeImpl
import com.intellij.ml.llm.codeGeneration.multifile.core.collector.LlmDiffCollector
import com.intellij.ml.llm.core.chat.session.ChatSessionHostListener
import com.intellij.ml.llm.core.chat.session.ChatSessionState
import com.intellij.ml.llm.core.chat.session.ChatSessionStorage
import com.intellij.ml.llm.core.chat.session.impl.ChatSessionImpl
import com.intellij.ml.llm.nextEdits.backend.history.NextEditFileChange
import com.intellij.ml.llm.nextEdits.backend.history.NextEditRecentFileChangesFactory
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePath
import com.intellij.ml.llm.nextEdits.frontend.session.NextEditSessionListener
import com.intellij.ml.llm.nextEdits.frontend.session.step.NextEditSessionStep
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VfsUtil
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ScheduledThreadPoolExecutor
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
  // The module's coroutines run on this one thread, delays included, so an empty queue means idle.
  val executor = ScheduledThreadPoolExecutor(1)
  // Opening the project with this executor's dispatcher is what lets awaitIdle below see the
  // module's work, since that work is queued on the executor.
  val project = ProjectManager.openProject(Path.of(args.single()), executor.asCoroutineDispatcher())
  // Submits an empty task and waits for it. With one thread, every task queued earlier has run by
  // then. Delayed tasks wait in the queue until they are due, and finished tasks may queue more,
  // so the loop repeats until the queue is empty.
  val awaitIdle = { do executor.submit {}.get() while (executor.queue.isNotEmpty()) }
  // Lets the work queued while the project opens finish before the first action is read.
  awaitIdle()
  val host = ExampleHost(project)
  generateSequence(::readLine).filter { it.isNotBlank() }.forEach { line ->
    host.run(line)
    awaitIdle()
  }
  // The project is disposed while the executor's thread still runs. shutdown then accepts no new
  // tasks but lets the queued ones finish.
  Disposer.dispose(project)
  executor.shutdown()
}

/**
 * Holds the one current editor and the one current chat session that later actions act on. open
 * and chat replace them, and actions that need them throw through !! if they were never made.
 */
private class ExampleHost(private val project: Project) {
  /**
   * Relative paths in actions resolve against this directory. The project must have a base path,
   * or this throws.
   */
  private val directory = Path.of(project.basePath!!)
  private var editor: Editor? = null
  private var session: ChatSessionImpl? = null

  fun run(line: String) {
    // Appending an empty string before take(2) gives an empty argument when the line is a single
    // word. For example, "paste 4 a\nb" gives action "paste" and argument "4 a\nb".
    val (action, argument) = (line.trim().split(' ', limit = 2) + "").take(2)
    // The argument is split the same way into a first word, which is an offset or a path, and a
    // text in which each backslash-n pair becomes a real newline. For "4 a\nb" that is first "4"
    // and text "a", newline, "b". An offset that is not a number makes toInt throw.
    val (first, text) = (argument.split(' ', limit = 2) + "").take(2).let { it[0] to it[1].replace("\\n", "\n") }
    // "type" inserts each character as its own "Typing" command at successive offsets. "paste"
    // inserts the whole text in one command named after the detector's paste command, which is
    // what makes the detector report paste. "history" asks for 10 changes when no count is given.
    when (action) {
      "open" -> open(argument)
      "type" -> text.forEachIndexed { i, char -> edit("Typing") { insertString(first.toInt() + i, char.toString()) } }
      "paste" -> edit(DocumentChangeKindDetector.PASTE_COMMAND_NAME) { insertString(first.toInt(), text) }
      "accept" -> accept(NextEditSessionStep(first.toInt(), text))
      "history" -> history(argument.ifEmpty { "10" }.toInt())
      "history-of" -> historyOf(argument)
      "chat" -> chat()
      "busy" -> frontend().stateFlow.value = ChatSessionState.Busy
      "idle" -> frontend().stateFlow.value = ChatSessionState.Idle
      "agent-edit" -> agentEdit(first, text)
      "terminal" -> terminal(argument)
      "patch" -> patch(first, text)
      "provenance" -> ProvenanceStore.getInstance(project).getEntries().forEach {
        // Each change prints as @offset, then -removed length, then +inserted text with newlines
        // written as backslash-n, for example "@8 -0 +'()\n'".
        println("${it.kind} ${it.path} " + it.changes.joinToString { c -> "@${c.offset} -${c.oldLength} +'${show(c.newFragment)}'" })
      }
      else -> println("unknown action: $line")
    }
  }

  /**
   * Creates the file and any missing parent directories, then finds it with a VFS refresh so a
   * file just created is found. Creating the editor through EditorFactory is what lets
   * editor-created listeners, such as ProvenanceEditorFactoryListener, attach their document
   * listeners.
   */
  private fun open(path: String) {
    val file = directory.resolve(path)
    Files.createDirectories(file.parent)
    if (!Files.exists(file)) Files.createFile(file)
    val virtualFile = VfsUtil.findFile(file, true)!!
    editor = EditorFactory.getInstance().createEditor(Document(Files.readString(file)), project, virtualFile)
    println("opened $path")
  }

  /**
   * Runs the change as a named command, so listeners can read the command name while the document
   * changes. The detector tells paste from typing by this name.
   */
  private fun edit(commandName: String, change: Document.() -> Unit) {
    val document = editor!!.document
    CommandProcessor.getInstance().executeCommand(project, { document.change() }, commandName, null)
  }

  /**
   * Calls each next-edit listener's beforeStepAccepted, then inserts the step's text as a command,
   * then calls each afterStepAccepted. Listeners therefore see the insertion happen between their
   * two calls.
   */
  private fun accept(step: NextEditSessionStep) {
    val editor = editor!!
    val listeners = NextEditSessionListener.EP_NAME.extensionList
    listeners.forEach { it.beforeStepAccepted(editor, step) }
    edit("Accept Next Edit") { insertString(step.offset, step.text) }
    listeners.forEach { it.afterStepAccepted(editor, step) }
  }

  /**
   * The provider of the first extension that gives one for this project, or null when none does.
   */
  private fun provider() = NextEditRecentFileChangesFactory.EP_NAME.extensionList.firstNotNullOfOrNull { it.getProvider(project) }

  private fun history(count: Int) {
    val provider = provider() ?: return println("no recent changes provider")
    // Blocks on the suspend call and prints each path with its change.
    runBlocking { provider.getMostRecentChanges(count) }.forEach { (path, change) -> println("${path.path} ${show(change)}") }
  }

  private fun historyOf(path: String) {
    val provider = provider() ?: return println("no recent changes provider")
    runBlocking { provider.getChanges(NextEditFilePath(path)) }.forEach { println("$path ${show(it)}") }
  }

  /**
   * Makes a session with a new diff collector on its session info, where patch later reads the
   * collector back. The session is stored, announced on the host topic, and kept as the current
   * session, replacing any earlier one.
   */
  private fun chat() {
    val session = ChatSessionImpl(FrontendSession())
    session.sessionInfo.putUserData(LLM_DIFF_COLLECTOR_KEY, LlmDiffCollector())
    project.service<ChatSessionStorage>().addChatSession(session)
    project.messageBus.syncPublisher(ChatSessionHostListener.UPDATE_TOPIC).chatCreated(session)
    this.session = session
    println("chat created")
  }

  /**
   * Throws if chat has not been run, or if the session has no frontend session.
   */
  private fun frontend(): FrontendSession = session!!.frontendSession!!

  /**
   * Writes the file to disk first, then emits a completed file-changes block with the text before
   * and after. A file that did not exist gives a null before content, so the change describes a
   * new file.
   */
  private fun agentEdit(path: String, text: String) {
    val before = write(path, text)
    val change = FileChangesBlockUpdatedEvent.Change(path, before?.let(::TextFileContent), TextFileContent(text))
    runBlocking { frontend().eventsFlow.emit(ChatSessionMessageBlockEvent(FileChangesBlockUpdatedEvent(StepStatus.COMPLETED, listOf(change)))) }
  }

  /**
   * Runs the command with bash in the project directory, sends its output to this process's
   * standard output and waits for it to end. Only then does it emit a completed terminal block
   * naming the command, so the files have already changed on disk when the event arrives.
   */
  private fun terminal(command: String) {
    val exitCode = ProcessBuilder("bash", "-c", command).directory(directory.toFile())
      .redirectOutput(ProcessBuilder.Redirect.INHERIT).start().waitFor()
    println("exit code $exitCode")
    runBlocking { frontend().eventsFlow.emit(ChatSessionMessageBlockEvent(TerminalBlockUpdatedEvent(StepStatus.COMPLETED, command))) }
  }

  /**
   * Writes the file, then emits one group holding one patch, marked as applied externally, on the
   * current session's collector. The File keeps the path as given, the same path before and after.
   * A chat must have been created first.
   */
  private fun patch(path: String, text: String) {
    val before = write(path, text)
    val file = File(path)
    val change = PatchLlmDiffChangeImpl(file, file, before, text, System.currentTimeMillis(), isAppliedExternally = true)
    runBlocking { session!!.sessionInfo.getUserData(LLM_DIFF_COLLECTOR_KEY)!!.changesFlow.emit(listOf(LlmDiffChangeGroup(listOf(change)))) }
  }

  /** Writes the file as the agent does and returns its text before, or null for a new file. */
  private fun write(path: String, text: String): String? {
    val file = directory.resolve(path)
    // The old text is read before the write, so the returned value is the content before the
    // change.
    val before = if (Files.exists(file)) Files.readString(file) else null
    Files.createDirectories(file.parent)
    Files.writeString(file, text)
    return before
  }

  /**
   * Prints the start offset and the removed and inserted fragments, each quoted with newlines
   * written as backslash-n.
   */
  private fun show(change: NextEditFileChange) = "@${change.startOffset} -'${show(change.oldFragment)}' +'${show(change.newFragment)}'"

  private fun show(text: CharSequence) = text.toString().replace("\n", "\\n")
}
