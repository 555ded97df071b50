/*
 * Records provenance for AI chat sessions in a project by subscribing to chat-session host updates
 * and keeping, for each session, a file tracker and a watcher job. Agent events reach
 * handleAgentEvent and are routed by type. Completed file-change blocks give before and after text
 * directly. Completed terminal blocks give a command, which is parsed for paths and checked
 * against the session's tracker. Every path ends in processFileChange with a kind derived from the
 * session and a timestamp. The two session maps are shared between the listener callbacks, the
 * handlers and dispose, so both maps are always updated together.
 */
package com.intellij.code.provenance.core.llm.listeners

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.code.provenance.core.events.listeners.utils.processFileChange
import com.intellij.code.provenance.core.events.utils.isTooBigContent
import com.intellij.code.provenance.core.llm.listeners.helpers.HybridTerminalCommandPathExtractor
import com.intellij.code.provenance.core.llm.listeners.helpers.ProvenanceVfsTracker
import com.intellij.code.provenance.core.llm.listeners.helpers.VfsFileChange
import com.intellij.code.provenance.core.llm.utils.toKind
import com.intellij.ml.llm.aui.events.api.FileChangesBlockUpdatedEvent
import com.intellij.ml.llm.aui.events.api.StepStatus
import com.intellij.ml.llm.aui.events.api.TerminalBlockUpdatedEvent
import com.intellij.ml.llm.aui.events.api.TextFileContent
import com.intellij.ml.llm.chat.shared.ChatSessionMessageBlockEvent
import com.intellij.ml.llm.codeGeneration.multifile.LLM_DIFF_COLLECTOR_KEY
import com.intellij.ml.llm.codeGeneration.multifile.core.change.LlmDiffChange
import com.intellij.ml.llm.codeGeneration.multifile.core.change.PatchLlmDiffChangeImpl
import com.intellij.ml.llm.codeGeneration.multifile.core.collector.LlmDiffCollector
import com.intellij.ml.llm.core.chat.session.ChatSession
import com.intellij.ml.llm.core.chat.session.ChatSessionHostListener
import com.intellij.ml.llm.core.chat.session.ChatSessionStorage
import com.intellij.ml.llm.core.chat.session.impl.ChatSessionImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private val logger = logger<ProvenanceChatSessionListener>()

/**
 * Tracks AI chat sessions and records provenance for the file changes and terminal commands
 * produced by the agent in those sessions.
 */
@Service(Service.Level.PROJECT)
class ProvenanceChatSessionListener(
  internal val project: Project,
  private val scope: CoroutineScope,
) : Disposable {

  companion object {
    fun getInstance(project: Project): ProvenanceChatSessionListener = project.service()
  }

  // Both maps are keyed by the same session objects: chatCreated replaces both entries and
  // chatRemoved removes both, so each session has at most one job and one tracker.
  private val chatToJob = ConcurrentHashMap<ChatSession, Job>()
  private val chatToTracker = ConcurrentHashMap<ChatSession, ProvenanceVfsTracker>()
  private val initializationJob: Job

  init {
    val listener = createChatSessionListener()
    // connect(this) ties the subscription to this service's disposal, and subscribing before the
    // startup job is launched means a session created during startup is still seen.
    project.messageBus.connect(this).subscribe(ChatSessionHostListener.UPDATE_TOPIC, listener)
    initializationJob = initializeLastSession(listener)
  }

  /**
   * Polls the session info until the diff collector is available.
   * Returns null once the calling coroutine is no longer active.
   */
  internal suspend fun waitForDiffCollector(session: ChatSession): LlmDiffCollector? {
    // This first check runs before the activity test, so an already available collector is
    // returned even from a cancelled coroutine.
    session.sessionInfo.getUserData(LLM_DIFF_COLLECTOR_KEY)?.let { return it }
    while (currentCoroutineContext().isActive) {
      session.sessionInfo.getUserData(LLM_DIFF_COLLECTOR_KEY)?.let { return it }
      // Polls every 100 ms until the collector appears or the coroutine is cancelled.
      delay(100.milliseconds)
    }
    return null
  }

  private fun createChatSessionListener(): ChatSessionHostListener {
    return object : ChatSessionHostListener {
      override fun chatCreated(session: ChatSession) {
        if (!ProvenanceRegistry.isProvenanceEnabled()) return

        val chat = session as? ChatSessionImpl ?: return
        val frontendSession = chat.frontendSession ?: return

        // A repeated chatCreated for the same session cancels the old job and disposes the old
        // tracker first, so two watchers never run for one session.
        chatToJob[session]?.cancel()
        chatToTracker[session]?.let { Disposer.dispose(it) }

        val tracker = ProvenanceVfsTracker(project)
        // Registering with the service means live trackers are disposed along with it, even though
        // dispose() only clears the map.
        Disposer.register(this@ProvenanceChatSessionListener, tracker)
        chatToTracker[session] = tracker

        // The job is stored so that chatRemoved, dispose or a later re-creation can cancel it.
        chatToJob[session] = scope.launch {
          watchChatSession(frontendSession, this@ProvenanceChatSessionListener, session, tracker)
        }
      }

      override fun chatRemoved(session: ChatSession) {
        chatToJob.remove(session)?.cancel()
        chatToTracker.remove(session)?.let { Disposer.dispose(it) }
      }
    }
  }

  internal fun handleAgentEvent(session: ChatSession, agentEvent: ChatSessionMessageBlockEvent) {
    when (val event = agentEvent.event) {
      is FileChangesBlockUpdatedEvent -> handleFileChangesEvent(session, event)
      is TerminalBlockUpdatedEvent -> handleTerminalEvent(session, event)
      else -> return
    }
  }

  private fun handleFileChangesEvent(session: ChatSession, event: FileChangesBlockUpdatedEvent) {
    // Blocks that are not yet completed are ignored, so intermediate updates of the same block are
    // not recorded.
    if (event.status != StepStatus.COMPLETED) return

    // One timestamp is shared by every change in this block.
    val timestamp = System.currentTimeMillis()
    val changeKind = session.toKind()

    for (change in event.changes) {
      val filePath = change.afterRelativePath ?: continue
      // A null before-content counts as an empty file, so a new file goes from "" to its text;
      // non-text before or after content skips that change.
      val beforeText = if (change.beforeContent == null) "" else (change.beforeContent as? TextFileContent)?.text ?: continue
      val afterText = (change.afterContent as? TextFileContent)?.text ?: continue

      // Skips the change when either side is too big, since both texts are passed on whole.
      if (isTooBigContent(beforeText) || isTooBigContent(afterText)) continue

      processFileChange(project, filePath, changeKind, beforeText, afterText, timestamp, logger = logger)
    }
  }

  private fun handleTerminalEvent(session: ChatSession, event: TerminalBlockUpdatedEvent) {
    if (event.status != StepStatus.COMPLETED) return
    val command = event.command ?: return

    // Commands from sessions without a tracker (never created here, or already removed) are
    // dropped.
    val tracker = chatToTracker[session] ?: return
    val changeKind = session.toKind()
    // The end time is taken here rather than inside the coroutine, so it reflects when the
    // completed event arrived.
    val endedAt = System.currentTimeMillis()

    scope.launch {
      processTerminalEvent(command, tracker, this@ProvenanceChatSessionListener, changeKind, endedAt)
    }
  }

  /**
   * Records externally applied patch changes whose path was not changed by the patch.
   */
  internal fun handleAgentDiff(session: ChatSession, changes: Collection<LlmDiffChange>) {
    val changeKind = session.toKind()
    for (change in changes) {
      // Three filters apply: only externally applied changes pass, completed deletions of existing
      // files are skipped, and only patch changes whose path equals the origin path pass, so a
      // renamed file is skipped.
      if (!change.isAppliedExternally) continue
      if (!change.isNewFile && change.isDeleted && change.isCompleted) continue
      if (change !is PatchLlmDiffChangeImpl || change.filePath != change.originFilePath) continue

      // A missing original means the change is recorded as going from "" to the result.
      val before = change.originalContent ?: ""
      val after = change.resultContent

      if (isTooBigContent(before) || isTooBigContent(after)) continue

      // Uses the change's own timestamp, not the current time.
      processFileChange(project, change.filePath.path, changeKind, before, after, change.timestamp, logger = logger)
    }
  }

  private fun initializeLastSession(listener: ChatSessionHostListener): Job = scope.launch {
    val storage = project.serviceAsync<ChatSessionStorage>()
    // Only the most recent stored session is picked up at startup; with no sessions nothing
    // happens.
    val last = storage.getChatSessions().lastOrNull() ?: return@launch

    // If the update topic has already registered a session, the stored last session is not
    // registered a second time.
    if (chatToJob.isEmpty()) listener.chatCreated(last)
  }

  override fun dispose() {
    initializationJob.cancel()
    chatToJob.values.forEach { it.cancel() }
    chatToJob.clear()
    // Trackers are only removed from the map here; they are disposed through their Disposer
    // registration with this service.
    chatToTracker.clear()
  }
}

internal suspend fun processTerminalEvent(
    command: String,
    tracker: ProvenanceVfsTracker,
    listener: ProvenanceChatSessionListener,
    kind: DocumentChangesKind,
    timestamp: Long
) {
    // Failures other than cancellation are logged with the command and not rethrown, so a bad
    // command never reaches the caller.
    try {
        val paths = HybridTerminalCommandPathExtractor.extractPaths(command)
        
        // Each returned change supplies a file, its before content and its after content, and all
        // of them are recorded with the same kind and timestamp.
        val changes: List<VfsFileChange> = tracker.takeSnapshot(paths)
        
        changes.forEach { change ->
            processFileChange(
                listener.project, 
                change.file, 
                kind, 
                change.beforeContent, 
                change.afterContent, 
                timestamp, 
                logger = logger
            )
        }
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so it is rethrown here before the general catch
        // below can swallow it and stop cancellation from propagating.
        throw e
    } catch (e: Exception) {
        logger.warn("Failed to process terminal event for command: $command", e)
    }
}
