/*
 * Creates the recent-history listener for an editor, but only while the NES flag is on.
 */
package com.intellij.code.provenance.core.llm.nes

import com.intellij.code.provenance.core.events.listeners.ProvenanceDocumentListenerProvider
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.vfs.VirtualFile

class RecentHistoryDocumentListenerProvider : ProvenanceDocumentListenerProvider {

    override fun createListener(editor: EditorImpl, virtualFile: VirtualFile?): DocumentListener? {
        if (!ProvenanceNesRegistry.isNesProvenanceEnabled()) {
            return null
        }

        // An editor with no project gets no listener.
        val project = editor.project ?: return null
        return RecentHistoryDocumentListener(editor, project, virtualFile)
    }
}
