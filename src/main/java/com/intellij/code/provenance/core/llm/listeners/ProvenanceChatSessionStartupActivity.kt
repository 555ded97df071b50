package com.intellij.code.provenance.core.llm.listeners

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/**
 * Starts tracking the project's chat sessions when the project opens.
 */
class ProvenanceChatSessionStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    ProvenanceChatSessionListener.getInstance(project)
  }
}
