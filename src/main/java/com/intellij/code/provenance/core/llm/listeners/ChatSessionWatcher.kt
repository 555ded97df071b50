/*
 * Routes a chat session's streams into provenance tracking. Message block events go to the
 * listener, non-empty diff change groups go to the listener once a diff collector exists, and
 * session state pauses or resumes the VFS tracker. Every collector runs in the caller's scope, and
 * the function suspends until that scope is cancelled, which stops them all.
 */
package com.intellij.code.provenance.core.llm.listeners

import com.intellij.code.provenance.core.llm.listeners.helpers.ProvenanceVfsTracker
import com.intellij.ml.llm.chat.session.FrontendSession
import com.intellij.ml.llm.chat.shared.ChatSessionMessageBlockEvent
import com.intellij.ml.llm.codeGeneration.multifile.core.change.LlmDiffChangeGroup
import com.intellij.ml.llm.core.chat.session.ChatSession
import com.intellij.ml.llm.core.chat.session.ChatSessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Never returns normally; callers should launch it in a scope they cancel when the session ends.
 */
internal suspend fun CoroutineScope.watchChatSession(
    frontendSession: FrontendSession,
    listener: ProvenanceChatSessionListener,
    session: ChatSession,
    tracker: ProvenanceVfsTracker,
) {
    // Observe message blocks for LLM response events
    frontendSession.eventsFlow
        .filterIsInstance<ChatSessionMessageBlockEvent>()
        .onEach(blockEventHandler(listener, session))
        .launchIn(this)

    // Wait for diff collector to become available
    launch {
        // A null collector skips only diff handling; event and state collection keep running.
        val diffCollector = listener.waitForDiffCollector(session) ?: return@launch
        // launchIn(this) binds this collection to the enclosing launch, so it is a child of the
        // caller's scope.
        diffCollector.changesFlow
            .onEach { groups: Collection<LlmDiffChangeGroup> ->
                groups.filter { it.changes.isNotEmpty() }.forEach { group ->
                    listener.handleAgentDiff(session, group.changes)
                }
            }
            .launchIn(this)
    }

    // Pause/resume VFS tracker based on chat session state
    launch {
        // Each state emission is handled in order.
        frontendSession.stateFlow.collect { state ->
            when (state) {
                // The tracker is paused whenever the session is idle and resumed when it becomes
                // busy.
                ChatSessionState.Idle -> tracker.pause()
                ChatSessionState.Busy -> tracker.resume()
            }
        }
    }

    // Keep coroutines alive until cancelled
    awaitCancellation()
}

/**
 * Hands each block event of the session to the listener.
 */
private fun blockEventHandler(
    listener: ProvenanceChatSessionListener,
    session: ChatSession,
): suspend (ChatSessionMessageBlockEvent) -> Unit = { listener.handleAgentEvent(session, it) }
