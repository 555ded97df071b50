package com.intellij.code.provenance.core.events.listeners

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

/**
 * Put on an editor while an AI feature edits it, so its document changes are recorded under this kind.
 */
val EDITOR_CHANGE_KIND_KEY: Key<DocumentChangesKind> = Key.create("code.provenance.editor.change.kind")

/**
 * Gives a document listener for each editor created, or null when it has nothing to record there.
 */
interface ProvenanceDocumentListenerProvider {
  fun createListener(editor: EditorImpl, virtualFile: VirtualFile?): DocumentListener?

  companion object {
    val EP_NAME = ExtensionPointName<ProvenanceDocumentListenerProvider>("com.intellij.code.provenance.documentListenerProvider")
  }
}
