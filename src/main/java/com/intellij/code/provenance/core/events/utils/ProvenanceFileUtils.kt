package com.intellij.code.provenance.core.events.utils

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** Contents above this size, in characters or bytes, are not recorded. */
private const val MAX_CONTENT_SIZE: Long = 1024 * 1024

fun isTooBigContent(text: CharSequence): Boolean = isTooBigContent(text.length.toLong())

fun isTooBigContent(size: Long): Boolean = size > MAX_CONTENT_SIZE

fun getProjectDirectory(project: Project): Path = Path.of(requireNotNull(project.basePath) { "Project has no base path" })

/**
 * The file at a path relative to the project directory, or absolute; null if there is none.
 */
fun findVirtualFileByPath(project: Project, path: String): VirtualFile? =
  VfsUtil.findFile(getProjectDirectory(project).resolve(path), true)

fun decodeBinaryContent(bytes: ByteArray, file: VirtualFile): String = String(bytes, file.charset)

/** A file, not a directory, and not of a binary file type. */
val VirtualFile.isSourceFile: Boolean
  get() = !isDirectory && !fileType.isBinary
