package com.intellij.code.provenance.core.events.mergeableEvents

import com.intellij.code.provenance.core.ProvenanceEntry.SingleDocumentChange

/**
 * Appends [change], made after [changes], combining it with the last change when it starts inside
 * or right at the end of that change's inserted text and removes only text inside it.
 * For example, typing "a" at 10 then "b" at 11 gives one change inserting "ab" at 10.
 */
fun addChange(changes: List<SingleDocumentChange>, change: SingleDocumentChange): List<SingleDocumentChange> {
  val last = changes.lastOrNull() ?: return listOf(change)
  val start = change.offset - last.offset
  if (start < 0 || start + change.oldLength > last.newFragment.length) return changes + change

  val fragment = StringBuilder(last.newFragment).replace(start, start + change.oldLength, change.newFragment.toString())
  return changes.dropLast(1) + last.copy(newFragment = fragment.toString())
}
