/*
 * Records recent text edits for each editor into a project-wide history store.
 * beforeDocumentChange snapshots the whole pre-change text and stores it, with the event, on the
 * editor under a shared key. documentChanged then takes that snapshot back, checks that it belongs
 * to the same event, and classifies the change. Typing, paste and the AI kinds are turned into a
 * history entry holding the old and new text and a few surrounding lines. The two callbacks must
 * run in that order for each event.
 */
package com.intellij.code.provenance.core.llm.nes

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.core.events.detection.DocumentChangeKindDetector
import com.intellij.code.provenance.core.llm.nes.events.RecentHistoryDocumentChanges
import com.intellij.code.provenance.core.llm.nes.events.RecentHistoryEventsImpl
import com.intellij.openapi.editor.event.BulkAwareDocumentListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Clock
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.vfs.VirtualFile

/**
 * Whole lines kept on each side of the changed span in the recorded context.
 */
private const val CONTEXT_LINES_NUMBER: Int = 2
/**
 * An editor holds at most one pending snapshot under this key, and documentChanged removes it, so
 * each snapshot is used once.
 */
internal val EDITOR_BEFORE_CHANGE_INFO_KEY = Key.create<RecentHistoryDocumentListener.BeforeDocumentChangeInfo>("code.provenance.editor.document.event.info")

class RecentHistoryDocumentListener(
    val editor: EditorImpl,
    val project: Project,
    val virtualFile: VirtualFile?,
) : BulkAwareDocumentListener {

    // Pairs the full text before the change with the event the snapshot was taken for.
    data class BeforeDocumentChangeInfo(
        val oldContent: CharSequence,
        val documentEvent: DocumentEvent,
    )

    // A window of whole lines around a change, with the text from the window start up to the
    // change and the text from the end of the inserted fragment to the window end.
    data class ContextInfo(
        val contextStartLine: Int,
        val contextStartOffset: Int,
        val contextEndOffset: Int,
        val contextBefore: CharSequence,
        val contextAfter: CharSequence
    )

    // Resolved only when the first entry is added.
    private val events by lazy { RecentHistoryEventsImpl.getInstance(project) }

    override fun beforeDocumentChange(event: DocumentEvent) {
        // Both callbacks skip bulk updates, so no snapshot is stored or consumed for them.
        if (event.document.isInBulkUpdate) {
            return
        }

        // An immutable copy, so edits made later do not alter the snapshot.
        val oldContent = editor.document.immutableCharSequence
        editor.putUserData(EDITOR_BEFORE_CHANGE_INFO_KEY, BeforeDocumentChangeInfo(oldContent, event))
    }

    override fun documentChanged(event: DocumentEvent) {
        if (event.document.isInBulkUpdate) {
            return
        }

        // Removed rather than read, so a snapshot left by an earlier event cannot pair with a
        // later one; with no snapshot, nothing is recorded.
        val info = editor.removeUserData(EDITOR_BEFORE_CHANGE_INFO_KEY) ?: return
        val oldContent = info.oldContent
        val beforeEvent = info.documentEvent
        // A mismatched event, such as one from another change in between, drops the snapshot
        // without recording.
        if (beforeEvent != event) {
            return
        }

        val kind = DocumentChangeKindDetector.detect(project, editor, virtualFile, event)
        val newContent = editor.document.immutableCharSequence

        val newEvent = when (kind) {
            // Only these four kinds become entries; the file path falls back to "Unknown" when
            // there is no file.
            DocumentChangesKind.TYPING,
            DocumentChangesKind.PASTE,
            DocumentChangesKind.AI_APPLY_SNIPPET,
            DocumentChangesKind.AI_CODE_GENERATION ->
                RecentHistoryDocumentChanges(
                    change = ProvenanceEntry.SingleDocumentChange(
                        offset = event.offset,
                        oldLength = event.oldLength,
                        newFragment = event.newFragment,
                    ),
                    oldContent, newContent,
                    oldFragment = event.oldFragment,
                    filePath = virtualFile?.path ?: "Unknown",
                    time = Clock.getTime(),
                    context = getContext(event, CONTEXT_LINES_NUMBER),
                    kind = kind,
                )
            else -> null
        }

        if (newEvent != null) {
            events.add(newEvent)
        }
    }

    private fun getContext(event: DocumentEvent, contextLinesNumber: Int): ContextInfo {
        val document = editor.document
        val startOffset = event.offset
        val changedFragmentLength = event.newFragment.length
        val startLine = document.getLineNumber(startOffset)
        // Measured in the new text, from the change offset to the end of the inserted fragment.
        val endLine = document.getLineNumber(startOffset + changedFragmentLength)

        val contextStartLine = (startLine - contextLinesNumber).coerceAtLeast(0)
        val contextEndLine =
            (endLine + contextLinesNumber).coerceAtMost(document.lineCount - 1).coerceAtLeast(0)
        val contextStartOffset = document.getLineStartOffset(contextStartLine)
        val contextEndOffset = document.getLineEndOffset(contextEndLine)

        // With the window starting at 100 and the change at 130, this keeps 30 characters.
        val contextBefore = document.immutableCharSequence
            .subSequence(contextStartOffset, contextEndOffset)
            // Text between the context start and the change start.
            .take(startOffset - contextStartOffset)
        // Keeps the characters from the end of the inserted fragment up to contextEndOffset.
        val contextAfter = document.immutableCharSequence
            .subSequence(contextStartOffset, contextEndOffset)
            // Text between the end of the inserted fragment and the context end.
            .takeLast(contextEndOffset - (startOffset + changedFragmentLength))
        return ContextInfo(
            contextStartLine = contextStartLine,
            contextStartOffset = contextStartOffset,
            contextEndOffset = contextEndOffset,
            contextBefore = contextBefore,
            contextAfter = contextAfter
        )
    }
}
