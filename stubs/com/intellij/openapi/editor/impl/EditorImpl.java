// Stand-in for the IDE host: an editor of a project file, disposed with its project.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

public final class EditorImpl extends UserDataHolderBase implements Editor {
  private final Document document;
  private final Project project;
  private final VirtualFile virtualFile;
  private final Disposable disposable = () -> {};

  public EditorImpl(Document document, Project project, VirtualFile virtualFile) {
    this.document = document;
    this.project = project;
    this.virtualFile = virtualFile;
    // Unlike IntelliJ, where releasing the editor disposes this, here only disposing the project
    // does.
    Disposer.register(project, disposable);
  }

  @Override
  public Document getDocument() {
    return document;
  }

  @Override
  public Project getProject() {
    return project;
  }

  public VirtualFile getVirtualFile() {
    return virtualFile;
  }

  public Disposable getDisposable() {
    return disposable;
  }
}
