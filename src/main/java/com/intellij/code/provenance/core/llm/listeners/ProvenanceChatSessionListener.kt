package com.intellij.code.provenance.core.llm.listeners

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.events.listeners.utils.processFileChange
import com.intellij.code.provenance.core.llm.listeners.helpers.HybridTerminalCommandPathExtractor
import com.intellij.code.provenance.core.llm.listeners.helpers.ProvenanceVfsTracker
import com.intellij.code.provenance.core.llm.listeners.helpers.VfsFileChange
import com.intellij.openapi.diagnostic.Logger

private val logger = Logger.getInstance(ProvenanceChatSessionListener::class.java)

/**
 * Attributes file changes from a terminal command. Paths parsed from the command text are
 * snapshotted, and each change the tracker returns is recorded under the given kind and timestamp.
 */
internal suspend fun processTerminalEvent(
    command: String,
    tracker: ProvenanceVfsTracker,
    listener: ProvenanceChatSessionListener,
    kind: DocumentChangesKind,
    timestamp: Long
) {
    // Failures are logged with the command and not rethrown, so a bad command never reaches the
    // caller.
    try {
        val paths = HybridTerminalCommandPathExtractor.extractPaths(command)
        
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
    } catch (e: Exception) {
        logger.warn("Failed to process terminal event for command: $command", e)
    }
}
