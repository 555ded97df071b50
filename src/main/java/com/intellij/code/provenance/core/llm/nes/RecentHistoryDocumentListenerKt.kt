@file:JvmName("RecentHistoryDocumentListenerKt")

package com.intellij.code.provenance.core.llm.nes

import com.intellij.openapi.util.Key

private const val CONTEXT_LINES_NUMBER: Int = 2
/**
 * Carries the snapshot from beforeDocumentChange to the matching documentChanged call.
 */
internal val EDITOR_BEFORE_CHANGE_INFO_KEY = Key.create<RecentHistoryDocumentListener.BeforeDocumentChangeInfo>("code.provenance.editor.document.event.info")
