// Stand-in for the AI chat host: where a session keeps its diff collector.
package com.intellij.ml.llm.codeGeneration.multifile

import com.intellij.ml.llm.codeGeneration.multifile.core.collector.LlmDiffCollector
import com.intellij.openapi.util.Key

val LLM_DIFF_COLLECTOR_KEY: Key<LlmDiffCollector> = Key.create("llm.diff.collector")
