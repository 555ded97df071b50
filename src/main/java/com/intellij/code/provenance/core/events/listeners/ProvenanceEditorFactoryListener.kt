package com.intellij.code.provenance.core.events.listeners

import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.impl.EditorImpl

/**
 * Adds the listener of every registered provider to each created editor's document, for the
 * editor's lifetime.
 */
class ProvenanceEditorFactoryListener : EditorFactoryListener {
  override fun editorCreated(event: EditorFactoryEvent) {
    val editor = event.editor as? EditorImpl ?: return
    for (provider in ProvenanceDocumentListenerProvider.EP_NAME.extensionList) {
      val listener = provider.createListener(editor, editor.virtualFile) ?: continue
      editor.document.addDocumentListener(listener, editor.disposable)
    }
  }
}
