/*
 * Keeps every added entry in a copy-on-write list. getEntries therefore returns a copy, which
 * later adds do not change, and readers take no lock.
 */
package com.intellij.code.provenance.core

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The project's provenance entries, in memory, in the order they were recorded.
 */
@Service(Service.Level.PROJECT)
class ProvenanceStore {
  private val entries = CopyOnWriteArrayList<ProvenanceEntry>()

  fun add(entry: ProvenanceEntry) {
    entries.add(entry)
  }

  fun getEntries(): List<ProvenanceEntry> = entries.toList()

  companion object {
    fun getInstance(project: Project): ProvenanceStore = project.service()
  }
}
