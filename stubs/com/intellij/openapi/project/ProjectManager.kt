// Stand-in for the IDE host: opens projects, makes their files known to the VFS and runs their
// post-startup activities.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VfsUtil
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object ProjectManager {
  private val postStartupActivities = ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity")

  val openProjects: MutableList<Project> = CopyOnWriteArrayList()

  /** The project's coroutines run in [context] until `Disposer.dispose(project)` closes it. */
  fun openProject(basePath: Path, context: CoroutineContext = Dispatchers.Default): Project {
    val directory = basePath.toAbsolutePath().normalize()
    val scope = CoroutineScope(SupervisorJob() + context)
    val project = Project(directory.toString(), scope)
    Files.walk(directory).use { paths -> paths.forEach { VfsUtil.findFile(it, true) } }
    openProjects.add(project)
    Disposer.register(project, Disposable { openProjects.remove(project) })
    scope.launch { postStartupActivities.extensionList.forEach { it.execute(project) } }
    return project
  }
}
