// Stand-in for the AI chat host: the updates of an agent's message blocks.
package com.intellij.ml.llm.aui.events.api

enum class StepStatus { IN_PROGRESS, COMPLETED }

interface FileContent

data class TextFileContent(val text: String) : FileContent

data class FileChangesBlockUpdatedEvent(val status: StepStatus, val changes: List<Change>) {
  /** A null before-content is a new file. */
  data class Change(val afterRelativePath: String?, val beforeContent: FileContent?, val afterContent: FileContent?)
}

data class TerminalBlockUpdatedEvent(val status: StepStatus, val command: String?)
