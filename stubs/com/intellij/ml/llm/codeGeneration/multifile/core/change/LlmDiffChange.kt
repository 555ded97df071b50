// Stand-in for the AI chat host: the file changes an agent's diff reports.
package com.intellij.ml.llm.codeGeneration.multifile.core.change

import java.io.File

interface LlmDiffChange {
  val isAppliedExternally: Boolean
  val isNewFile: Boolean
  val isDeleted: Boolean
  val isCompleted: Boolean
}

data class LlmDiffChangeGroup(val changes: List<LlmDiffChange>)

/** A patch of originFilePath, giving filePath; a null original content is a new file. */
data class PatchLlmDiffChangeImpl(
  val filePath: File,
  val originFilePath: File,
  val originalContent: String?,
  val resultContent: String,
  val timestamp: Long,
  override val isAppliedExternally: Boolean,
  override val isNewFile: Boolean = originalContent == null,
  override val isDeleted: Boolean = false,
  override val isCompleted: Boolean = true,
) : LlmDiffChange
