package com.intellij.code.provenance.core.llm.nes

import com.intellij.code.provenance.core.events.utils.findVirtualFileByPath
import com.intellij.code.provenance.core.llm.nes.events.RecentHistoryEvents
import com.intellij.code.provenance.core.llm.nes.events.RecentHistoryUserChanges
import com.intellij.ml.llm.nextEdits.backend.history.NextEditFileChange
import com.intellij.ml.llm.nextEdits.backend.history.NextEditRecentFileChangesProvider
import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePath
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.TestOnly

/**
 * Implementation of [NextEditRecentFileChangesProvider].
 * 
 * Provides recent changes from the history for the NextEdits
 * service (next edit suggestion).
 * 
 * @see NextEditRecentFileChangesProvider
 */
@Service(Service.Level.PROJECT)
class NESProviderImpl(private val project: Project) : NextEditRecentFileChangesProvider {
    
    private val provenanceEvents = RecentHistoryEvents.getInstance(project)
    
    // Resolves the path to a NextEditFilePath via its virtual file, falling back to the raw path
    private fun getNextEditFilePath(path: String): NextEditFilePath {
        // Paths that resolve to no virtual file keep their raw string, so those changes are still
        // returned instead of dropped.
        return findVirtualFileByPath(project, path)?.let { NextEditFilePath.of(it, project) }
               ?: NextEditFilePath(path = path)
    }
    
    /**
     * Retrieves the most recent file changes for NES.
     *
     * Iterates current recent changes events, retrieves the file path for each user change, changes
     * file path to [NextEditFilePath] and returns them as Pair.
     * The events are returned in reverse order, and only user changes are included.
     *
     * @param maxRevisionsNumber the maximum number of recent revisions to return
     * @return a list of pairs containing file paths and their corresponding changes
     */
    override suspend fun getMostRecentChanges(maxRevisionsNumber: Int): List<Pair<NextEditFilePath, NextEditFileChange>> {
        
        // Zero short-circuits before the history is read. A negative value reaches take(), which
        // throws IllegalArgumentException.
        if(maxRevisionsNumber == 0) return emptyList()
        
        // Only user changes are kept before paths are resolved. reversed() puts the last entries
        // of recentChanges() first, so take() keeps those. Example: [a, b, c] with
        // maxRevisionsNumber 2 gives [c, b].
        return provenanceEvents.recentChanges()
            .filterIsInstance<RecentHistoryUserChanges>()
            .map { getNextEditFilePath(it.filePath) to it.toNextEditChange() }
            .reversed()
            .take(maxRevisionsNumber)
    }
    
    /**
     * Converts [RecentHistoryUserChanges] changes from the Provenance extension's format to the 
     * NextEdit API format ([NextEditFileChange]).
     * 
     * @return [NextEditFileChange] object containing the changes.
     */
    private fun RecentHistoryUserChanges.toNextEditChange(): NextEditFileChange {
        // Arguments are positional and must follow the NextEditFileChange constructor order; note
        // that the new stamp comes before the old one.
        return NextEditFileChange(
            startOffset,
            oldFragment,
            newFragment,
            newModificationStamp,
            oldModificationStamp,
            timestamp,
            contextStartLine,
            contextStartOffset,
            contextEndOffset,
            contextBefore,
            contextAfter
        )
    }


    /**
     * Retrieves all file changes for a specific file from the recent history.
     *
     * Filters current recent changes events, retrieves user changes for the provided file path and returns them converted to [NextEditFileChange].
     *
     * @param path the file path
     * @return a list of changes for the specified file
     */
    override suspend fun getChanges(path: NextEditFilePath): List<NextEditFileChange> {
        
        // Each stored path is resolved the same way as in getMostRecentChanges before the equality
        // check. Results keep the order of recentChanges() and are neither reversed nor capped.
        return provenanceEvents.recentChanges()
            .filterIsInstance<RecentHistoryUserChanges>()
            .filter { getNextEditFilePath(it.filePath) == path }
            .map { it.toNextEditChange() }
    }
    
    // - - - - - - - - - - - - - - - - Below methods are not used by the Provenance Extension - - - - - - - - - - - - - - - -

    override fun initializeFileIfNeeded(filePath: NextEditFilePath, document: Document) {}
    
    override fun recordDocumentEvent(filePath: NextEditFilePath, event: DocumentEvent) {}
    
    override fun modificationStampUpdated(path: NextEditFilePath, newModificationStamp: Long) {}
    
    override fun startBatch() {}
    
    override fun endBatch() {}

    @TestOnly
    override fun clear() {}
}
