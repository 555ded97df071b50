package com.intellij.code.provenance.core.llm.nes.events

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.code.provenance.core.ProvenanceEntry
import com.intellij.code.provenance.core.events.mergeableEvents.addChange
import com.intellij.code.provenance.core.llm.nes.RecentHistoryDocumentListener

/**
 * One typing change that can grow by absorbing later insertions: change and newContent move
 * forward on each merge, while oldContent and oldFragment keep the state before the first change.
 */
class RecentHistoryDocumentChanges(
  var change: ProvenanceEntry.SingleDocumentChange,
  val oldContent: CharSequence,
  var newContent: CharSequence,
  val oldFragment: CharSequence,
  val filePath: String,
  val time: Long,
  val context: RecentHistoryDocumentListener.ContextInfo,
  val kind: DocumentChangesKind,
) : RecentHistoryEvent.Mergeable {
  override val entry: RecentHistoryEntry
    get() {
      // Edits that end in the same text they started from produce no entry.
      return if (oldContent.contentEquals(newContent)) RecentHistoryEntry.None
      else RecentHistoryUserChanges(
        filePath,
        change.offset,
        oldFragment.toString(), // the caller has to remember the old text before applying the change
        change.newFragment.toString(),
        0L,
        0L, // behave as that all recent user edits happened 0 time ago
        time,
        context.contextStartLine,
        context.contextStartOffset,
        context.contextEndOffset,
        context.contextBefore.toString(),
        context.contextAfter.toString()
      )
    }

  private fun checkAfterMerge() {
    // oldFragment is never updated by merge, so it stays correct only while the combined change
    // replaces nothing.
    assert(oldFragment.isEmpty() && change.oldLength == 0)
  }

  override fun merge(other: RecentHistoryEvent.Mergeable): Boolean {
    if (other !is RecentHistoryDocumentChanges) return false
    if (filePath != other.filePath) return false
    // Any other kind on either side is never merged.
    if (kind != DocumentChangesKind.TYPING || other.kind != DocumentChangesKind.TYPING) return false

    if (change.oldLength > 0 || other.change.oldLength > 0) return false // only pure insertions are merged
    // For example, typing "ab" at offset 10 ends at 12, so only an insertion at offset 12
    // continues it.
    if (change.offset + change.newFragment.length != other.change.offset) return false // not a continuation
    if (other.change.newFragment.contains('\n')) return false // stays within one line

    if (!newContent.contentEquals(other.oldContent)) return false // the other change must start from this change's result

    val mergedDiff = addChange(listOf(change), other.change)
    if (mergedDiff.size > 1) {
      return false // edits could not be combined into one
    }
    val merged = mergedDiff.single()

    // State changes only after every check passes, so a false return leaves this event unchanged.
    change = merged
    newContent = other.newContent
    checkAfterMerge()
    return true
  }
}
