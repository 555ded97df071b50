// Stand-in for the AI chat host: chat sessions, their state, their store and the topic of their
// creation and removal.
package com.intellij.ml.llm.core.chat.session

import com.intellij.openapi.components.Service
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

interface ChatSession {
  val sessionInfo: UserDataHolder
}

enum class ChatSessionState { Idle, Busy }

interface ChatSessionHostListener {
  fun chatCreated(session: ChatSession)

  fun chatRemoved(session: ChatSession)

  companion object {
    val UPDATE_TOPIC = Topic(ChatSessionHostListener::class.java)
  }
}

/** The project's chat sessions, oldest first. */
@Service(Service.Level.PROJECT)
class ChatSessionStorage {
  private val sessions = CopyOnWriteArrayList<ChatSession>()

  fun getChatSessions(): List<ChatSession> = sessions

  fun addChatSession(session: ChatSession) {
    sessions.add(session)
  }
}
