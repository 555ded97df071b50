/*
 * Sealed entry type; None means an event yields nothing to report.
 */
package com.intellij.code.provenance.core.llm.nes.events

sealed interface RecentHistoryEntry {
  object None : RecentHistoryEntry
}
