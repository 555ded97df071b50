// Stand-in for the next-edit host: told around the acceptance of each next-edit step.
package com.intellij.ml.llm.nextEdits.frontend.session

import com.intellij.ml.llm.nextEdits.frontend.session.step.NextEditSessionStep
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

interface NextEditSessionListener {
  fun beforeStepAccepted(editor: Editor, step: NextEditSessionStep)

  fun afterStepAccepted(editor: Editor, step: NextEditSessionStep)

  companion object {
    val EP_NAME = ExtensionPointName<NextEditSessionListener>("com.intellij.ml.llm.nextEditSessionListener")
  }
}
