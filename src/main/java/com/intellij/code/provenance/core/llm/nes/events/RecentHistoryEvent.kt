/*
 * Event kinds for recent history: Atomic wraps a fixed entry, Flush yields None, and Mergeable may
 * absorb a same-class successor.
 */
package com.intellij.code.provenance.core.llm.nes.events

sealed interface RecentHistoryEvent {
  val entry: RecentHistoryEntry

  data class Atomic(override val entry: RecentHistoryEntry) : RecentHistoryEvent

  data object Flush : RecentHistoryEvent {
    override val entry: RecentHistoryEntry
      get() = RecentHistoryEntry.None
  }

  interface Mergeable : RecentHistoryEvent {
    fun merge(other: Mergeable): Boolean

    fun tryMerge(other: Mergeable): Boolean {
      // An exact class match is required before merge runs.
      return (this.javaClass == other.javaClass) && merge(other)
    }
  }
}
