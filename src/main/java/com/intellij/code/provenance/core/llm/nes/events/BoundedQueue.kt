package com.intellij.code.provenance.core.llm.nes.events

import java.util.ArrayDeque

/**
 * Checked after insertion, so with limit 3 a fourth add leaves only the three newest elements.
 */
internal class BoundedQueue<T: Any>(val limit: Int) : ArrayDeque<T>() {

  // drops the oldest element once the limit is exceeded
  override fun add(e: T): Boolean {
    val res = super.add(e)
    if (size > limit) removeFirst()
    return res
  }
}
