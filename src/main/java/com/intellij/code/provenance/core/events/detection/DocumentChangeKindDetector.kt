package com.intellij.code.provenance.core.events.detection

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.events.listeners.EDITOR_CHANGE_KIND_KEY
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object DocumentChangeKindDetector {
  /** The name of the command that pastes into an editor. */
  const val PASTE_COMMAND_NAME: String = "Paste"

  /**
   * The kind an AI feature put on the editor; else paste while the paste command runs; else typing.
   */
  fun detect(project: Project, editor: Editor, virtualFile: VirtualFile?, event: DocumentEvent): DocumentChangesKind {
    editor.getUserData(EDITOR_CHANGE_KIND_KEY)?.let { return it }
    if (CommandProcessor.getInstance().currentCommandName == PASTE_COMMAND_NAME) return DocumentChangesKind.PASTE
    return DocumentChangesKind.TYPING
  }
}
