// Stand-in for the AI chat host: reports the change groups of a session's diffs, emitted by the host.
package com.intellij.ml.llm.codeGeneration.multifile.core.collector

import com.intellij.ml.llm.codeGeneration.multifile.core.change.LlmDiffChangeGroup
import kotlinx.coroutines.flow.MutableSharedFlow

class LlmDiffCollector {
  val changesFlow = MutableSharedFlow<Collection<LlmDiffChangeGroup>>()
}
