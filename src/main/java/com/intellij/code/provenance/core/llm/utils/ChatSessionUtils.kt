package com.intellij.code.provenance.core.llm.utils

import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.ml.llm.core.chat.session.ChatSession

/**
 * The kind a chat session's changes are recorded under; every session generates code.
 */
fun ChatSession.toKind(): DocumentChangesKind = DocumentChangesKind.AI_CODE_GENERATION
