/*
 * Contract for pulling the file paths a terminal command refers to.
 */
package com.intellij.code.provenance.core.llm.listeners.helpers

interface TerminalPathExtractor {
  fun extractPaths(command: String): List<String>
}
