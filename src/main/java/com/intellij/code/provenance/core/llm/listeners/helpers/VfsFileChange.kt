/*
 * Decoded text of one file before and after a detected change.
 */
package com.intellij.code.provenance.core.llm.listeners.helpers

import com.intellij.openapi.vfs.VirtualFile

data class VfsFileChange(
  val file: VirtualFile,
  val beforeContent: CharSequence,
  val afterContent: CharSequence,
)
