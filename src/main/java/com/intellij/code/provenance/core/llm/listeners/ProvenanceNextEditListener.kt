/*
 * Labels editor changes made while a next-edit step is accepted as NEXT_EDIT_COMPLETION. It does
 * this by putting EDITOR_CHANGE_KIND_KEY on the editor just before acceptance and removing it just
 * after, so code reading that key in between sees that kind.
 */
package com.intellij.code.provenance.core.llm.listeners

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.code.provenance.core.events.listeners.EDITOR_CHANGE_KIND_KEY
import com.intellij.ml.llm.nextEdits.frontend.session.NextEditSessionListener
import com.intellij.ml.llm.nextEdits.frontend.session.step.NextEditSessionStep
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.removeUserData

class ProvenanceNextEditListener : NextEditSessionListener {
  
  override fun beforeStepAccepted(editor: Editor, step: NextEditSessionStep) {
    if (!ProvenanceRegistry.isProvenanceEnabled()) return
    editor.putUserData(EDITOR_CHANGE_KIND_KEY, DocumentChangesKind.NEXT_EDIT_COMPLETION)
  }

  override fun afterStepAccepted(editor: Editor, step: NextEditSessionStep) {
    if (!ProvenanceRegistry.isProvenanceEnabled()) return
    // Removing the key keeps later edits in this editor from being labeled as next-edit
    // completions.
    editor.removeUserData(EDITOR_CHANGE_KIND_KEY)
  }
}
