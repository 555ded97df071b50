/*
 * Holds one user edit as a history entry: the old and new text at an offset, the modification
 * stamps before and after, a timestamp and the surrounding context.
 */
package com.intellij.code.provenance.core.llm.nes.events

class RecentHistoryUserChanges(
    val filePath: String,
    val startOffset: Int,
    val oldFragment: String,
    val newFragment: String,
    val newModificationStamp: Long,
    val oldModificationStamp: Long,
    val timestamp: Long,
    val contextStartLine: Int,
    val contextStartOffset: Int,
    val contextEndOffset: Int,
    val contextBefore: String,
    val contextAfter: String,
) : RecentHistoryEntry {
}
