// Stand-in for the AI chat host: a chat session shown in a frontend.
package com.intellij.ml.llm.core.chat.session.impl

import com.intellij.ml.llm.chat.session.FrontendSession
import com.intellij.ml.llm.core.chat.session.ChatSession
import com.intellij.openapi.util.UserDataHolderBase

class ChatSessionImpl(val frontendSession: FrontendSession?) : ChatSession {
  override val sessionInfo = UserDataHolderBase()
}
