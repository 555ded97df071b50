// Stand-in for the next-edit host: the recent file changes that next-edit suggestions read, and the
// factory extension that hands out their provider.
package com.intellij.ml.llm.nextEdits.backend.history

import com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file.NextEditFilePath
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

data class NextEditFileChange(
  val startOffset: Int,
  val oldFragment: String,
  val newFragment: String,
  val newModificationStamp: Long,
  val oldModificationStamp: Long,
  val timestamp: Long,
  val contextStartLine: Int,
  val contextStartOffset: Int,
  val contextEndOffset: Int,
  val contextBefore: String,
  val contextAfter: String,
)

interface NextEditRecentFileChangesProvider {
  suspend fun getMostRecentChanges(maxRevisionsNumber: Int): List<Pair<NextEditFilePath, NextEditFileChange>>

  suspend fun getChanges(path: NextEditFilePath): List<NextEditFileChange>

  fun initializeFileIfNeeded(filePath: NextEditFilePath, document: Document)

  fun recordDocumentEvent(filePath: NextEditFilePath, event: DocumentEvent)

  fun modificationStampUpdated(path: NextEditFilePath, newModificationStamp: Long)

  fun startBatch()

  fun endBatch()

  fun clear()
}

interface NextEditRecentFileChangesFactory {
  fun getProvider(project: Project): NextEditRecentFileChangesProvider?

  companion object {
    val EP_NAME = ExtensionPointName<NextEditRecentFileChangesFactory>("com.intellij.ml.llm.nextEditRecentFileChangesFactory")
  }
}
