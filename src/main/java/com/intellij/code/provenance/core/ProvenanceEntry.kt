package com.intellij.code.provenance.core

import com.intellij.code.provenance.DocumentChangesKind

/**
 * One recorded change of one file, made of the document changes it applies in order.
 */
data class ProvenanceEntry(
  val path: String,
  val kind: DocumentChangesKind,
  val timestamp: Long,
  val changes: List<SingleDocumentChange>,
) {
  /**
   * Replaces oldLength characters at offset with newFragment.
   */
  data class SingleDocumentChange(
    val offset: Int,
    val oldLength: Int,
    val newFragment: CharSequence,
  )
}
