// Stand-in for the AI chat host: a session event carrying one message block update.
package com.intellij.ml.llm.chat.shared

data class ChatSessionMessageBlockEvent(val event: Any)
