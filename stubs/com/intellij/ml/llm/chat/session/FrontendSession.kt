// Stand-in for the AI chat host: the events and the state of a chat session, set by the host.
package com.intellij.ml.llm.chat.session

import com.intellij.ml.llm.core.chat.session.ChatSessionState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class FrontendSession {
  val eventsFlow = MutableSharedFlow<Any>()
  val stateFlow = MutableStateFlow(ChatSessionState.Idle)
}
