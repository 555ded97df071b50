// Stand-in for the next-edit host: a file's path as next-edit suggestions name it.
package com.intellij.ml.llm.nextEdits.backend.provider.agent.context.file

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

data class NextEditFilePath(val path: String) {
  companion object {
    /** Relative to the project directory for a file inside it, else absolute. */
    fun of(file: VirtualFile, project: Project): NextEditFilePath {
      val base = project.basePath?.replace('\\', '/') + "/"
      return NextEditFilePath(file.path.removePrefix(base))
    }
  }
}
