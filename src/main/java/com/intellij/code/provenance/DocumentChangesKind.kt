package com.intellij.code.provenance

/**
 * Where a change of code comes from.
 */
enum class DocumentChangesKind {
  TYPING,
  PASTE,
  AI_APPLY_SNIPPET,
  AI_CODE_GENERATION,
  NEXT_EDIT_COMPLETION,
}
