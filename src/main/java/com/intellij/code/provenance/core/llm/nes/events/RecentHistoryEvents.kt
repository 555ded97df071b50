/*
 * Per-project source of recent history entries; getInstance delegates to RecentHistoryEventsImpl,
 * and recentChanges must be called from a coroutine.
 */
package com.intellij.code.provenance.core.llm.nes.events

import com.intellij.openapi.project.Project

interface RecentHistoryEvents {

  suspend fun recentChanges(): List<RecentHistoryEntry>

  companion object {
    fun getInstance(project: Project): RecentHistoryEvents {
      return RecentHistoryEventsImpl.getInstance(project)
    }
  }
}
