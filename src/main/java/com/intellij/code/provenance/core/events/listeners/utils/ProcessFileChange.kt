package com.intellij.code.provenance.core.events.listeners.utils

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.core.ProvenanceStore
import com.intellij.code.provenance.core.events.utils.getProjectDirectory
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

private val LOG = Logger.getInstance(ProvenanceEntry::class.java)

fun processFileChange(
  project: Project,
  file: VirtualFile,
  kind: DocumentChangesKind,
  before: CharSequence,
  after: CharSequence,
  timestamp: Long,
  logger: Logger = LOG,
) {
  processFileChange(project, file.path, kind, before, after, timestamp, logger)
}

/**
 * Records the change from [before] to [after] of the file at [path], relative to the project
 * directory or absolute, as one entry in the project's provenance store. Equal texts record nothing.
 */
fun processFileChange(
  project: Project,
  path: String,
  kind: DocumentChangesKind,
  before: CharSequence,
  after: CharSequence,
  timestamp: Long,
  logger: Logger = LOG,
) {
  if (before.contentEquals(after)) return

  // The common prefix and suffix are kept; what lies between them is the change.
  val prefix = before.commonPrefixWith(after).length
  val suffix = before.drop(prefix).commonSuffixWith(after.drop(prefix)).length
  val change = ProvenanceEntry.SingleDocumentChange(
    offset = prefix,
    oldLength = before.length - prefix - suffix,
    newFragment = after.subSequence(prefix, after.length - suffix).toString(),
  )
  val filePath = getProjectDirectory(project).resolve(path).normalize().toString().replace('\\', '/')
  val entry = ProvenanceEntry(filePath, kind, timestamp, listOf(change))
  ProvenanceStore.getInstance(project).add(entry)
  logger.debug("Recorded $entry")
}
